package fr.zalritia.core.edi.config;

/**
 * Connection of a seller to the back office; the screens follow it through its listener.
 */
public class LMBLoginConnexionTask {

    /**
     * Called on the main thread: first onLoginConnexionPreExecute, then one of the others.
     */
    public interface OnLoginConnectionListener {
        void onLoginConnexionPreExecute();

        void onConfigInitTaskStarting();

        void onInvalidIdentifiants();

        void onConnexionFailed();
    }
}
