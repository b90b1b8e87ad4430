/*
 * Handler whose callbacks all do nothing, used by IngenicoDevice.instanciate() until
 * setDisplayHandler supplies a real one. Messages still pass through
 * IngenicoHandler.handleMessage, so its timeout is scheduled and cancelled as usual, just with no
 * visible effect.
 */
package fr.zalritia.core.tp.ingenico;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;

public class IngenicoHandlerBlank extends IngenicoHandler {

    /**
     * onTimeout does nothing, so an expired timeout leaves only the log line.
     */
    @Override
    public void onTimeout() { }

    @Override
    public void onTerminaLooksConnected() { }

    @Override
    public void display(String msgText) { }

    @Override
    public void valKeyToEnable(boolean enable) { }

    @Override
    public void corKeyToEnable(boolean enable) { }

    @Override
    public void cancelKeyToEnable(boolean enable) { }

    @Override
    public void padKeysToEnable(boolean enable) { }

    @Override
    public void requestSignature() { }

    @Override
    public void getString(int maxLength) {}

    @Override
    public void appelPhonie(String numPhonie) { }

    @Override
    public void onSuccess(JC3ApiC3Rspn c3Rspn) {}

    @Override
    public void onError(JC3ApiC3Rspn c3Rspn, int code, String errorMsg) {}

    @Override
    public void gieClient(String ticket) {}

    @Override
    public void releaseAfterC3Operation(boolean success) {}
}
