/*
 * Holds one shared instance that owns four EDI daemons: get messages, handle messages, push
 * messages and images. Each daemon is created lazily the first time its getter is called. stopEDI
 * stops the LMBAuth token fetching, then each daemon. restartEDI calls stopEDI, restarts token
 * fetching at once, and schedules all four daemons to start 2000 ms later on the calling thread's
 * looper.
 */
package fr.zalritia.core.edi;

import android.os.Handler;
import android.os.Looper;

import fr.zalritia.core.auth.LMBAuth;
import fr.zalritia.core.edi.handle.LMBHandleMessagesDaemon;
import fr.zalritia.core.edi.images.LMBImagesDaemon;
import fr.zalritia.core.edi.pull.LMBGetMessagesDaemon;
import fr.zalritia.core.edi.push.LMBPushMessagesDaemon;

public class LMBDaemonManager {

    //*********************************************
    //******************Singleton*****************
    //*********************************************
    private static LMBDaemonManager SINGLETON = new LMBDaemonManager();

    //*********************************************
    //*******************Variables*****************
    //*********************************************
    private LMBPushMessagesDaemon PUSH_MESSAGES_DAEMON;
    /**
     * Daemon fields stay null until their getter is first called, and the getters are the only
     * place they are assigned.
     */
    private LMBGetMessagesDaemon GET_MESSAGES_DAEMON;
    private LMBHandleMessagesDaemon HANDLE_MESSAGES_DAEMON;
    private LMBImagesDaemon IMAGES_DAEMON;

    //*********************************************
    //*****************Constructor*****************
    //*********************************************
    private LMBDaemonManager() {
    }

    //*********************************************
    //**********************EDI********************
    //*********************************************
    public final void stopEDI() {
        // Token fetching is stopped before the daemons. Each getter below builds its daemon if it
        // does not exist yet, so stopEDI can construct a daemon only to stop it.
        LMBAuth.getService().stopGetToken();
        getService().getMessagesDaemon().stop();
        getService().handleMessagesDaemon().stop();
        getService().pushMessagesDaemon().stop();
        getService().imagesDaemon().stop();
    }

    public final void restartEDI(){
        // The daemons are stopped and token fetching is restarted right away, while the daemons
        // themselves only start once the delayed Runnable runs.
        stopEDI();
        LMBAuth.getService().startGetToken();
        // The Handler is bound to the looper of the calling thread, so the Runnable runs on that
        // thread after 2000 ms.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The daemons start in the same order stopEDI stops them, reached through
                // getService, which returns the same singleton as the enclosing instance.
                LMBDaemonManager.getService().getMessagesDaemon().start();
                LMBDaemonManager.getService().handleMessagesDaemon().start();
                LMBDaemonManager.getService().pushMessagesDaemon().start();
                LMBDaemonManager.getService().imagesDaemon().start();
            }
        }, 2000);
    }

    //*********************************************
    //******************Singleton*****************
    //*********************************************
    public static synchronized LMBDaemonManager getService() {
        // SINGLETON is created eagerly when the class loads, so this never returns null.
        return SINGLETON;
    }

    //*********************************************
    //********************Getters******************
    //*********************************************

    public LMBImagesDaemon imagesDaemon() {
        // On the first call this builds the daemon; later calls return that same object. The other
        // three getters follow the same pattern.
        if (IMAGES_DAEMON == null) {
            IMAGES_DAEMON = new LMBImagesDaemon();
        }
        return IMAGES_DAEMON;
    }

    public LMBGetMessagesDaemon getMessagesDaemon() {
        if (GET_MESSAGES_DAEMON == null) {
            GET_MESSAGES_DAEMON = new LMBGetMessagesDaemon();
        }
        return GET_MESSAGES_DAEMON;
    }

    public LMBHandleMessagesDaemon handleMessagesDaemon(){
        if(HANDLE_MESSAGES_DAEMON == null){
            HANDLE_MESSAGES_DAEMON = new LMBHandleMessagesDaemon();
        }
        return HANDLE_MESSAGES_DAEMON;
    }

    public LMBPushMessagesDaemon pushMessagesDaemon() {
        if (PUSH_MESSAGES_DAEMON == null) {
            PUSH_MESSAGES_DAEMON = new LMBPushMessagesDaemon();
        }
        return PUSH_MESSAGES_DAEMON;
    }

}
