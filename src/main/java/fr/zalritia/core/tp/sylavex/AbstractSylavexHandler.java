/*
 * Bridges the Sylavex mPOS SDK's UICallback to an Android screen. SDK calls for login, transaction
 * end, terminal information and UI requests are turned into abstract callbacks posted through this
 * Handler. For questions and key entry, the SDK thread blocks on mQueue until the UI supplies a
 * reply through postUIResponse or the request's timeout runs out, in which case null goes back to
 * the SDK. securityMode should be set before a transaction, because it decides whether confirming
 * an authentication-needed question is checked against the current seller's rights.
 */
package fr.zalritia.core.tp.sylavex;

import android.os.Handler;
import android.os.Looper;

import com.sylavex.mpos.callback.ActionType;
import com.sylavex.mpos.callback.UICallback;
import com.sylavex.mpos.callback.UIRequest;
import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.MessageCode;
import com.sylavex.mpos.model.TerminalInformation;
import com.sylavex.mpos.model.TransactionResponse;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Sylavex SDK callbacks arrive here. Every abstract on* and UI method is posted to the main
 * looper, so subclasses run them on the UI thread. postUIRequest meanwhile blocks the calling
 * thread until the user's reply is queued.
 */
public abstract class AbstractSylavexHandler extends Handler implements UICallback {

    private static final String TAG = "AbstractSylavexHandler";

    /**
     * Holds UI replies in arrival order, one taken per blocking request. Its capacity is 1024, and
     * add in postUIResponse throws IllegalStateException when the queue is full.
     */
    private LinkedBlockingQueue<String> mQueue;
    /**
     * Starts as NONE, which skips the seller permission check in postUIRequest.
     */
    private SecurityMode securityMode = SecurityMode.NONE;

    public AbstractSylavexHandler() {
        super(Looper.getMainLooper());
        mQueue = new LinkedBlockingQueue<>(1024);
    }

    public void postUIResponse(String response) {
        mQueue.add(response);
    }

    /**
     * Returns at once with the head of the queue, or null if it is empty, without waiting.
     * synchronized means only one thread at a time can take from the queue through this handler.
     */
    protected synchronized String awaitForResponse() {
        return mQueue.poll();
    }

    /**
     * Waits up to the given time for a reply. Both a timeout and an interrupt yield null, so
     * callers cannot tell them apart.
     */
    protected synchronized String awaitForResponse(long timer, TimeUnit timeUnit) {
        try {
            return mQueue.poll(timer, timeUnit);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void setSecurityMode(SecurityMode securityMode) {
        this.securityMode = securityMode;
    }

    /**
     * Called on the SDK's thread and may block it. MESSAGE requests return null at once, QUESTION
     * and KEYS_ENTRY requests wait for a UI reply, MENU requests return a label without asking the
     * UI, and unknown types return null.
     */
    @Override
    public String postUIRequest(UIRequest action) {
        String retour = null;
        long timeoutMs = action.getTimeoutMs();
        String message = action.getMessage();
        MessageCode code = action.getCode();
        LMBLog.d(TAG, "Code received : " + code.name());
        // The signature callback is posted before the message, so the UI sees onSignatureRequested
        // before displayMessage runs.
        if(code == MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE){
            postOnSignatureRequested();
        }
        if (action.getActionType() == ActionType.MESSAGE) {
            LMBLog.d(TAG, "Message : " + message);
           if(code == MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE){
               postDisplayMessage("PAIEMENT ACCEPTE\nAVEC SIGNATURE");
           } else {
               postDisplayMessage(message);
           }
        } else if (action.getActionType() == ActionType.QUESTION) {
            LMBLog.d(TAG, "Question : " + message);
            String[] actionLabels = action.getLabelList();
            // Only one or two labels produce a question on screen. With any other count nothing is
            // shown, but the method still waits the full timeout.
            if(actionLabels.length == 1){
                postAskQuestion(message, actionLabels[0]);
            } else if(actionLabels.length == 2){
                postAskQuestion(message, actionLabels[0], actionLabels[1]);
            }
            retour = awaitForResponse(timeoutMs, TimeUnit.MILLISECONDS);
            // The check runs only when the SDK asks for authentication and the reply equals the
            // first label. For example, with securityMode CREDIT and a seller for whom
            // canAdminDoRefund is false, a refusal message is shown and null is returned instead
            // of the label. NONE never blocks.
            if (action.isAuthenticationNeeded() && action.getActionType() == ActionType.QUESTION && retour != null && retour.contentEquals(action.getLabelList()[0])) {
                LMVendeur currentVendeur = ListVendeursHolder.getInstance().getCurrent();
                if(securityMode == SecurityMode.CREDIT){
                    if(!currentVendeur.canAdminDoRefund()){
                        postDisplayMessage(CommonsCore.getResourceString(R.string.refund_not_permitted_sylavex));
                        retour = null;
                    }
                } else if(securityMode == SecurityMode.ANNULATION){
                    if(!currentVendeur.canAdminDoAnnulation()){
                        postDisplayMessage(CommonsCore.getResourceString(R.string.cancellation_not_permitted_sylavex));
                        retour = null;
                    }
                }
            }
        } else if(action.getActionType() == ActionType.KEYS_ENTRY){
            LMBLog.d(TAG, "Keys entry : " + message);
            // Needs at least two labels. The UI gets both inside a KeysEntryWrapper.
            postKeysEntry(message, action.getLabelList()[0], action.getLabelList()[1]);
            retour = awaitForResponse(timeoutMs, TimeUnit.MILLISECONDS);
        }  else if (action.getActionType() == ActionType.MENU) {
            LMBLog.d(TAG, "Menu actions : " + message);
            // Picks the second menu label by itself, so a MENU request needs at least two labels
            // and never reaches the UI.
            retour = action.getLabelList()[1];
        } else {
            LMBLog.e(TAG, "Unknown action : " + action.getActionType());
        }
        return retour;
    }


    @Override
    public final void loginEnded(LoginResponse loginResponse) {
        LMBLog.d(AbstractSylavexHandler.class.getSimpleName(), "Login ended succesfully : " + loginResponse.isSuccessful());
        if (loginResponse.isSuccessful()) {
            postOnLoginResultHandled(loginResponse, true);
        } else {
            postOnLoginResultHandled(loginResponse, false);
        }
    }

    @Override
    public void transactionEnded(TransactionResponse transactionResponse) {
        if(transactionResponse.isSuccessful()){
            postOnTransactionSuccessfull(transactionResponse.getCustomerTicket());
        } else {
            ExtendedResult result = transactionResponse.getExtendedResultCode();
            postOnTransactionFailed(result,SylavexTranslator.translate(result));
        }
    }

    /**
     * This and the other post helpers capture final copies of their arguments. The abstract
     * callback then runs later on the main looper, in the order the helpers were posted.
     */
    private void postOnSignatureRequested(){
        post(new Runnable() {
            @Override
            public void run() {
                onSignatureRequested();
            }
        });
    }

    private void postOnTransactionSuccessfull(final String customerTicket){
        post(new Runnable() {
            @Override
            public void run() {
                onTransactionSuccessfull(customerTicket);
            }
        });
    }

    private void postOnTransactionFailed(final ExtendedResult extendedResult, final String errorName){
        post(new Runnable() {
            @Override
            public void run() {
                onTransactionFailed(extendedResult, errorName);
            }
        });
    }

    private static final String MPOS_UNAVAIABLE_INFOS = "Non disponible";

    @Override
    public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
        String terminalSerial = terminalInformation.getSerialNumber();
        String terminalVersion = terminalInformation.getVersion();

        // The terminal counts as disconnected only when both serial and version equal "Non
        // disponible", ignoring case. For example, serial "NON DISPONIBLE" with version "1.2" is
        // reported as connected.
        if(StringUtils.equalsIgnoreCase(MPOS_UNAVAIABLE_INFOS, terminalSerial) &&
                StringUtils.equalsIgnoreCase(MPOS_UNAVAIABLE_INFOS, terminalVersion)){
            postOnTerminalLooksDisconnected();
        } else {
            postOnTerminalLooksConnected(terminalSerial, terminalVersion);
        }
    }

    private void postOnTerminalLooksConnected(final String serialNumber, final String version){
        post(new Runnable() {
            @Override
            public void run() {
                onTerminalLooksConnected(serialNumber, version);
            }
        });

    }
    private void postOnTerminalLooksDisconnected(){
        post(new Runnable() {
            @Override
            public void run() {
                onTerminalLooksDisconnected();
            }
        });

    }

    private void postOnLoginResultHandled(final LoginResponse loginResponse, final boolean isSuccessful){
        post(new Runnable() {
            @Override
            public void run() {
                onLoginResultHandled(loginResponse, isSuccessful);
            }
        });
    }

    public abstract void onSignatureRequested();
    public abstract void onTransactionSuccessfull(final String customerTicket);
    public abstract void onTransactionFailed(final ExtendedResult extendedResult, final String errorName);
    public abstract void onTerminalLooksConnected(String serialNumber, String version);
    public abstract void onTerminalLooksDisconnected();
    public abstract void onLoginResultHandled(final LoginResponse loginResponse, final boolean isSuccessful);

    private void postDisplayMessage(final String message){
        post(new Runnable() {
            @Override
            public void run() {
                displayMessage(message);
            }
        });
    }

    private void postAskQuestion(final String question, final String label){
        post(new Runnable() {
            @Override
            public void run() {
                askQuestion(question, label);
            }
        });
    }

    private void postAskQuestion(final String question, final String label1, final String label2){
        post(new Runnable() {
            @Override
            public void run() {
                askQuestion(question, label1, label2);
            }
        });
    }

    private void postKeysEntry(final String question, final String label1, final String label2){
        post(new Runnable() {
            @Override
            public void run() {
                keysEntry(question, new KeysEntryWrapper(label1, label2));
            }
        });
    }

    private void postMultiChoice(final String question, final String[] possibleValues){
        post(new Runnable() {
            @Override
            public void run() {
                multiChoice(question, possibleValues);
            }
        });
    }

    public abstract void displayMessage(String message);
    public abstract void askQuestion(String question, String label);
    public abstract void askQuestion(String question, String label1, String label2);
    public abstract void multiChoice(String question, String[] possibleValues);
    public abstract void keysEntry(String question, KeysEntryWrapper wrapper);

    /**
     * Carries the two labels to keysEntry and builds the reply string from the user's choice.
     */
    public static class KeysEntryWrapper{

        private String result;

        private String label1;
        private String label2;

        public KeysEntryWrapper(String label1, String label2) {
            this.label1 = label1;
            this.label2 = label2;
            // Starts empty, so the generated response is "" until injectKeyedInput is called.
            result = "";
        }

        public String getLabel1() {
            return label1;
        }

        public String getLabel2() {
            return label2;
        }

        /**
         * Joins the chosen label and the typed text with ';'. For example, "OK" and "1234" give
         * "OK;1234". Returns this so the call can be chained.
         */
        public KeysEntryWrapper injectKeyedInput(String labelSelected, String keyedInput){
            result = labelSelected+";"+keyedInput;
            return this;
        }

        public String generateSylavexAwaitedResponse(){
            return result;
        }
    }

    /**
     * Selects which seller permission postUIRequest checks. CREDIT uses canAdminDoRefund,
     * ANNULATION uses canAdminDoAnnulation, and NONE checks nothing.
     */
    public enum SecurityMode{
        NONE, CREDIT, ANNULATION;
    }
}
