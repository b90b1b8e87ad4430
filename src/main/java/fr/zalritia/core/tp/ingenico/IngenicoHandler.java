/*
 * Android Handler that turns JC3 messages into UI callbacks implemented by a subclass. Each
 * message first disables all four key groups, and then its code decides what to show and which
 * keys to re-enable. Code 0 displays text, 1 asks for input, 2 passes a ticket, 3 delivers the
 * final response and 4 ends the operation. The start-up code -1 arms a 12-second timeout on the
 * main looper. The second message after it cancels that timeout and reports the terminal as
 * connected.
 */
package fr.zalritia.core.tp.ingenico;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;

import fr.zalritia.datas.LMBLog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public abstract class IngenicoHandler extends Handler {

    /**
     * A separate main-looper Handler, so the timeout Runnable runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private static final int TIMEOUT = 12000;
    /**
     * Counts messages since the last start-up code. Only the exact value 2 triggers the connected
     * callback; later messages keep counting with no effect.
     */
    private int countMsg;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LMBLog.i("JC3", "Timeout !");
            onTimeout();
        }
    };

    public abstract void display(String msgText);

    public abstract void valKeyToEnable(boolean enable);

    public abstract void corKeyToEnable(boolean enable);

    public abstract void cancelKeyToEnable(boolean enable);

    public abstract void padKeysToEnable(boolean enable);

    public abstract void requestSignature();

    public abstract void getString(int maxLength);

    public abstract void appelPhonie(String numPhonie);

    public abstract void onSuccess(JC3ApiC3Rspn c3Rspn);

    public abstract void onError(JC3ApiC3Rspn c3Rspn, int code, String errorMsg);

    public abstract void gieClient(String ticket);

    public abstract void releaseAfterC3Operation(boolean success);

    public abstract void onTimeout();

    public abstract void onTerminaLooksConnected();

    @Override
    public void handleMessage(Message msg) {
        int code = msg.what;
        LMBLog.d("JC3", "Code received : " + code);
        valKeyToEnable(false);
        corKeyToEnable(false);
        cancelKeyToEnable(false);
        padKeysToEnable(false);
        if(code == IngenicoCodes.ACTION_ABORTED) {
            countMsg = 0;
            LMBLog.i("JC3", "Startup message received, begin of countdown until timeout ("+TIMEOUT+")");
            handler.postDelayed(runnable, TIMEOUT);
        } else {
            countMsg++;
            if(countMsg == 2) {
                LMBLog.i("JC3", "Second display msg received, removing timeout postDelayed operation");
                handler.removeCallbacks(runnable);
                onTerminaLooksConnected();
            }
        }
        // 0: display message, 1: key request, 2: ticket, 3: response, 4: release
        if(code == 0) {
            String messageText = (String) msg.obj;
            LMBLog.i("JC3", "Message : "+messageText);
            // The IMPRESSION text is not shown, but the keyboard and SIGNATURE checks below still
            // run.
            if(!StringUtils.equals(messageText.trim(), "IMPRESSION")) {
                display(messageText.trim());
            } else {
                LMBLog.i("JC3", "Not displaying 'impression' message");
            }
            // arg1 selects the keys: 0 and 2 leave all keys disabled, and 1 enables all. Any other
            // value counts only when bit 0x80 is set. In that case bits 0x08, 0x04, 0x02 and 0x01
            // enable padKeys, corKey, cancelKey and valKey. For example, 0x85 enables corKey and
            // valKey, while 0x05 enables nothing.
            int keyboard = msg.arg1;
            if(keyboard != 0) {
                if(keyboard == 1) {
                    valKeyToEnable(true);
                    corKeyToEnable(true);
                    cancelKeyToEnable(true);
                    padKeysToEnable(true);
                } else if(keyboard != 2) {
                    if((keyboard  & 0x80) == 0x80) {
                        if((keyboard & 0x88) == 0x88) padKeysToEnable(true);
                        if((keyboard & 0x84) == 0x84) corKeyToEnable(true);
                        if((keyboard & 0x82) == 0x82) cancelKeyToEnable(true);
                        if((keyboard & 0x81) == 0x81) valKeyToEnable(true);
                    }
                }
            }
            if(messageText.trim().startsWith("SIGNATURE")) {
                requestSignature();
            }
        } else if(code == 1) {
            // For arg1 values 1 and 2, shows a fixed prompt and enables cancel and validate. For
            // 3, shows msg.obj and asks for text up to arg2 characters. Any other value leaves
            // every key disabled.
            int typeMessage = msg.arg1;
            if(typeMessage == 1) {
                display("GET SECURITY");
                cancelKeyToEnable(true);
                valKeyToEnable(true);
            } else if(typeMessage == 2) {
                display("GET SALES CONFIRMATION");
                cancelKeyToEnable(true);
                valKeyToEnable(true);
            } else if(typeMessage == 3) {
                int maxlen = msg.arg2;
                String messageText = (String) msg.obj;
                display(messageText.trim());
                getString(maxlen);
                // For this prompt the file at ticketPath is read whole and deleted. Its contents,
                // decoded with the platform charset, go to appelPhonie. A missing file is skipped,
                // and an IOException is only logged.
                if(messageText.trim().startsWith("NUM AUTO ?")) {
                    String ticketName = "ticket";
                    String ticketPath = "/sdcard/com.alnolix.c3driver/"+ticketName+".aut";
                    LMBLog.i("JC3", "Lecture de " + ticketPath);
                    File ticketPhonie = new File(ticketPath);
                    if(ticketPhonie.exists()) {
                        try {
                            ByteBuffer bin = ByteBuffer.createFromFile(ticketPath);
                            String contenu = new String(bin.getArray());
                            ticketPhonie.delete();
                            LMBLog.i("JC3", "Contenu : " + contenu);
                            appelPhonie(contenu);
                        } catch (IOException e) {
                            LMBLog.exception("Exception", e.getMessage(), e);
                        }
                    }
                }
                padKeysToEnable(true);
                cancelKeyToEnable(true);
                corKeyToEnable(true);
                valKeyToEnable(true);
            }
        } else if(code == 2) {
            // The ticket text goes to the same appelPhonie callback used for the file contents
            // above.
            String cr_ticket = (String) msg.obj;
            LMBLog.d("JC3", "Ticket : "+cr_ticket);
            appelPhonie(cr_ticket);
        } else if(code == 3) {
            JC3ApiC3Rspn c3Rspn = (JC3ApiC3Rspn) msg.obj;
            // A null response is reported as an error with a new empty response, code 0 and an
            // empty message, so onError never receives null.
            if(c3Rspn == null) {
                onError(c3Rspn = new JC3ApiC3Rspn(), 0, "");
            } else {
                int msgCErrorInt = c3Rspn.getcC3ErrorInt();
                LMBLog.d("JC3", "Response code : "+msgCErrorInt);
                // An available customer ticket is passed to gieClient before success or error is
                // reported.
                if(c3Rspn.isTicketAvailable() && c3Rspn.getCustomerTicket() != null){
                    String ticket_client = c3Rspn.getCustomerTicket();
                    gieClient(ticket_client);
                }
                // Error code 0 means success. Any other value goes to onError with the response's
                // error text.
                if(msgCErrorInt == 0) {
                    onSuccess(c3Rspn);
                } else {
                    String msgError = c3Rspn.getStrError();
                    LMBLog.d("JC3", "Error message : "+msgError);
                    onError(c3Rspn, msgCErrorInt, msgError);
                }
            }
        } else if(code == 4) {
            // msg.obj must be a Boolean, since a null throws NullPointerException on unboxing. All
            // keys are re-enabled before releaseAfterC3Operation.
            boolean ok = (Boolean) msg.obj;
            padKeysToEnable(true);
            cancelKeyToEnable(true);
            corKeyToEnable(true);
            valKeyToEnable(true);
            releaseAfterC3Operation(ok);
        } else {
            // Other codes fall back to Handler's default handling.
            super.handleMessage(msg);
        }
    }
}
