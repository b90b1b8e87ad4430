package fr.zalritia.core.tp.sylavex;

import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginResponse;

/**
 * Handler Sylavex qui ignore tous les retours.
 */

public class SylavexHandlerBlank extends AbstractSylavexHandler {

    /**
     * SylavexDevice.instanciate falls back to this handler when no usable callback is given. In
     * that case login, transaction and terminal events are all dropped.
     */
    @Override
    public void onLoginResultHandled(LoginResponse loginResponse, boolean result) {
    }

    @Override
    public void displayMessage(String message) {

    }

    @Override
    public void askQuestion(String message, String label1, String label2) {

    }

    @Override
    public void keysEntry(String message, KeysEntryWrapper keysEntryWrapper) {

    }

    @Override
    public void multiChoice(String message, String[] possibleValues) {

    }

    @Override
    public void onSignatureRequested() {

    }

    @Override
    public void onTransactionSuccessfull(String customerTicket) {

    }

    @Override
    public void onTransactionFailed(ExtendedResult extendedResult, String errorName) {

    }

    @Override
    public void onTerminalLooksConnected(String serialNumber, String version) {

    }

    @Override
    public void onTerminalLooksDisconnected() {

    }

    @Override
    public void askQuestion(String message, String label) {
    }
}
