/*
 * Runs debit, refund, cancellation and maintenance operations on a C3 terminal stack from an
 * Android app. The public do* methods lead into doRequest, which checks pairing and protocol
 * changes and then starts a C3AsyncTask on a shared executor. On that worker thread the task
 * rebuilds c3Params_ for the chosen protocol, creates c3_ if needed, calls one process method and
 * posts the response to msgFromC3Handler_ as MESSAGE_C3RSPN. While an operation runs, C3Callbacks
 * asks the UI for keys, strings and printing by posting to msgFromC3Handler_, then blocks on its
 * own queues. The UI answers through the post* methods, which pass through msgToC3Handler_ into
 * those queues and wake the waiting worker.
 */
package fr.zalritia.core.tp.ingenico;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroid;
import com.alnolix.fr.jc3api.JC3ApiInterfaceSimAndroid;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.alnolix.fr.jc3api.concert.JC3ApiInterfaceConcertAndroid;
import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.datas.LMBLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LmbJC3ApiInterface implements JC3ApiConstants {
    /**
     * Default pairing file name, held in pclPairingFile_ and passed both to PclUtilities and to
     * the PCL parameters.
     */
    public static final String SETTINGS_INGENICO_PAIRED_DEVICE_FILENAME = "paired_device.txt";
    public static final String SETTINGS_INGENICO_C3CONFIG_FILE = "c3config";
    /**
     * Built once when the class loads, from the external storage root, and ends with a separator;
     * connectTerminal uses it as the c3net start directory in which the default c3config is
     * created.
     */
    public static final String SETTINGS_INGENICO_C3CONFIG_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "RoverCash" + File.separator + "Ingenico" + File.separator;

    /**
     * Protocol selectors held in c3Protocol; connectTerminal compares against exactly these four
     * strings and throws for any other value.
     */
    public static final String SETTING_C3_PROTOCOL_TYPE_C3NET_ANDROID = "net_andr";
    public static final String SETTING_C3_PROTOCOL_TYPE_C3NET_EMBEDDED = "net_embd";
    public static final String SETTING_C3_PROTOCOL_TYPE_PROTOCOL_CONCERT = "concert";
    public static final String SETTING_C3_PROTOCOL_TYPE_C3SIMULATOR = "sim";

    /**
     * Concert selectors; connectTerminal maps "0", "1", "2" and "3" to protocol "5", "6", "E" and
     * "E+", and any other value sets no Concert protocol.
     */
    public static final String SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_5 = "0";
    public static final String SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_6 = "1";
    public static final String SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_E = "2";
    public static final String SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_E_EXT = "3";

    public static final String DEFAULT_CURRENCY = "EUR";
    /**
     * Operation codes passed as params[0] to C3AsyncTask; doInBackground compares them with equals
     * to choose the process method.
     */
    public static final String OPERATION_INIT = "INIT";
    public static final String OPERATION_DEBIT = "DEBIT";
    public static final String OPERATION_DEBITID = "DEBIT_ID";
    public static final String OPERATION_CREDIT = "CREDIT";
    public static final String OPERATION_ANNULATION = "ANNULATION";
    public static final String OPERATION_AUTOTEST = "V04";
    public static final String OPERATION_LOCALDOWNLOAD = "DL";
    public static final String OPERATION_CALLTMS = "DL2";
    public static final String OPERATION_VERSION = "L";
    public static final String OPERATION_PINGAXIS = "V07";
    public static final String OPERATION_TICKETREPRINT = "K";

    /**
     * Values of Message.what. All six are posted to the UI handler, and MESSAGE_INPUT and
     * MESSAGE_PRINT also come back from the UI through msgToC3Handler_.
     */
    public static final int MESSAGE_STARTUP = -1;
    public static final int MESSAGE_DISPLAY = 0;
    public static final int MESSAGE_INPUT = 1;
    public static final int MESSAGE_PRINT = 2;
    public static final int MESSAGE_C3RSPN = 3;
    public static final int MESSAGE_RELEASE = 4;
    /**
     * Subtypes carried in Message.arg1; they are read only under a matching what, so sharing the
     * values 0 to 3 with the what codes causes no clash.
     */
    public static final int MESSAGE_PRINT_STATUS = 0;
    public static final int MESSAGE_INPUT_GETSECURITY = 1;
    public static final int MESSAGE_INPUT_GETSALESCONFIRM = 2;
    public static final int MESSAGE_INPUT_GETSTRING = 3;
    public static final int MESSAGE_INPUT_GETKEY = 0;
    /**
     * Maps ISO 4217 alphabetic codes to numeric codes, for example "EUR" to "978"; the static
     * block fills it once.
     */
    public static final HashMap<String, String> currencies = new HashMap<>();
    static {
        // Look up currency (hopefully this currency is supported by terminal!!)
        currencies.put("EUR", "978");
        currencies.put("GBP", "826");
        currencies.put("USD", "840");
        currencies.put("AUD", "036");
    }

    /**
     * Must be built on a thread that has a Looper, because msgToC3Handler_ binds to
     * Looper.myLooper(); UI replies are then handled on that thread and fed into callbacks_.
     */
    public LmbJC3ApiInterface(Context context, Handler msgFromC3Handler_, String tpv) {
        context_ = context;
        this.msgFromC3Handler_ = msgFromC3Handler_;
        this.tpv = tpv;
        try {
            // If the logger cannot be created, the IOException is logged and logger_ stays null.
            this.logger_ = JC3ApiUtilsAndroid.getAndroidLogger(context, Level.INFO);
        } catch (IOException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        this.callbacks_ = new C3Callbacks();
        this.c3Params_ = new JC3ApiParams();
        this.c3_ = null;
        this.lastC3Protocol_ = null;
        this.msgToC3Handler_ = new Handler(Looper.myLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Key replies of any input subtype go to the key queue, while string input and
                // print status share the single string queue, so a waiting callback takes
                // whichever string arrives first.
                switch (msg.what) {
                    case MESSAGE_INPUT: {
                        switch (msg.arg1) {
                            case MESSAGE_INPUT_GETKEY:
                            case MESSAGE_INPUT_GETSALESCONFIRM:
                            case MESSAGE_INPUT_GETSECURITY: {
                                callbacks_.queueKey(msg.arg2);
                                break;
                            }

                            case MESSAGE_INPUT_GETSTRING: {
                                // get chain from edittext
                                String input = (String) msg.obj;
                                callbacks_.queueString(input);
                                break;
                            }
                        }
                        break;
                    }
                    case MESSAGE_PRINT: {
                        switch (msg.arg1) {
                            case MESSAGE_PRINT_STATUS: {
                                String status = (String) msg.obj;
                                callbacks_.queueString(status);
                                break;
                            }
                        }
                        break;
                    }

                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        };
    }

    /**
     * Takes effect at the next doRequest, which releases all C3 resources if the value differs
     * from the protocol used last.
     */
    public void setProtocol(final String pProtocol) {
        this.c3Protocol = pProtocol;
    }

    /**
     * Changes the target of every later C3-to-UI message, including those from a task already
     * running, because the callbacks read this field on each call.
     */
    public void setMsgFromC3Handler_(Handler msgFromC3Handler_) {
        this.msgFromC3Handler_ = msgFromC3Handler_;


    }

    /**
     * Returns false when the query throws, and that includes the case where no request has built
     * c3_ yet.
     */
    public boolean isConnected() {
        boolean bRet = false;
        try {
            LMBLog.d("isConnected", "isConnected");
            bRet = c3_.getPclApiInterface().pclServiceConnected();
        } catch (Exception e) {
            LMBLog.e("isConnected", "" + e.getMessage());
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return bRet;
    }

    /**
     * Runs the static release on the shared executor; the UI later receives MESSAGE_RELEASE
     * carrying its Boolean result.
     */
    public void releaseC3Resources() {
        new C3ReleaseResourcesAsyncTask().executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Called by the UI to answer a key request: the subtype goes in arg1 and the key code in arg2,
     * and the handler then queues the key for the blocked callback.
     */
    public void postKeyToC3Handler(int subtype, int key) {
        Message msgFromUI = msgToC3Handler_.obtainMessage(MESSAGE_INPUT, subtype, key);
        msgFromUI.sendToTarget();
    }

    /**
     * Answers getString; the text travels in obj and is queued for the waiting worker.
     */
    public void postStringToC3Handler(String str) {
        Message msgFromUI = msgToC3Handler_.obtainMessage(MESSAGE_INPUT, MESSAGE_INPUT_GETSTRING, 0, str);
        msgFromUI.sendToTarget();
    }

    /**
     * Answers printTicket with a status string, which the worker waits up to 60 seconds to
     * receive.
     */
    public void postPrintResponseToC3Handler(String status) {
        Message msgFromUI = msgToC3Handler_.obtainMessage(MESSAGE_PRINT, MESSAGE_PRINT_STATUS, 0, status);
        msgFromUI.sendToTarget();
    }

    /**
     * Creates pclUtils_ on first use from the pairing file name at that moment. Returns the name
     * of the first activated companion in the set's iteration order, or null when none is
     * activated, the set is null or reading it throws.
     */
    protected String getActivatedPairedCompanion() {
        String pairedCompanion = null;
        if (pclUtils_ == null) {
            pclUtils_ = new PclUtilities(context_, context_.getPackageName(), pclPairingFile_);
        }
        Set<PclUtilities.BluetoothCompanion> companions = null;
        try {
            companions = pclUtils_.GetPairedCompanions();
        } catch (Exception e) {
            companions = new HashSet<>();
        }
        if (companions == null) {
            companions = new HashSet<>(); // Default to avoid NullPointerException
        }
        if (companions != null) {
            for (PclUtilities.BluetoothCompanion companion : companions) {
                if (companion.isActivated()) {
                    // Return first activated paired device
                    pairedCompanion = companion.getBluetoothDevice().getName();
                    break;
                }
            }
        }
        return pairedCompanion;
    }

    /**
     * For operations that carry no amount: the amount "0" becomes 0 cents in doInBackground, and
     * the currency is empty.
     */
    private void doRequest(String C3Operation) {
        doRequest(C3Operation, "0", "");
    }

    public void doRequest(String C3Operation, String C3Amount, String C3Currency) {
        doRequest(C3Operation, C3Amount, C3Currency, null);
    }

    /**
     * ticketNumber and user_data2 are passed as null.
     */
    public void doRequest(String C3Operation, String C3Amount, String C3Currency, String user_data1) {
        doRequest(C3Operation, C3Amount, C3Currency, null, user_data1, null);
    }

    /**
     * Except with the simulator, a request needs an activated paired companion; without one, only
     * a toast is shown and no response message is ever posted.
     */
    public void doRequest(String C3Operation, String C3Amount, String C3Currency, String ticketNumber, String user_data1, String user_data2) {
        // Check for paired devices
        if (!c3Protocol.equals(SETTING_C3_PROTOCOL_TYPE_C3SIMULATOR) && getActivatedPairedCompanion() == null) {
            Toast.makeText(context_, R.string.no_paired_devices, Toast.LENGTH_LONG).show();
        } else {
            // When the protocol differs from the last one used, every resource is released and c3_
            // is cleared, so connectTerminal builds a new interface of the right kind.
            if (c3_ != null) {
                if (lastC3Protocol_ != null) {
                    if (!lastC3Protocol_.equals(c3Protocol)) {
                        // Interface changes: release all resources
                        JC3ApiInterface.releaseResources(logger_);
                        c3_ = null;
                    }
                }
            }
            lastC3Protocol_ = c3Protocol;
            // The task captures the maintain flags, protocol, pairing file and Concert type at
            // this moment. The eight strings are read back by position as params[0] to params[7],
            // so their order must match doInBackground; AsyncTask expects this call on the UI
            // thread.
            new C3AsyncTask(c3NetMaintain, pclMaintain, c3Protocol, pclPairingFile_, concertProtocolType).executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR, C3Operation, tpv, cashier, C3Amount, C3Currency, ticketNumber, user_data1, user_data2);
        }
    }

    public void doInit() {
        doRequest(OPERATION_INIT);
    }

    /**
     * amount is a decimal string such as "12.50", and currency is passed unchanged to the C3 call.
     */
    public void doDebit(String amount, String currency) {
        doRequest(OPERATION_DEBIT, amount, currency);
    }

    public void doCredit(String amount, String currency) {
        doRequest(OPERATION_CREDIT, amount, currency);
    }

    public void doAnnulation(String amount, String currency) {
        doRequest(OPERATION_ANNULATION, amount, currency);
    }

    public void doAutotest() {
        doRequest(OPERATION_AUTOTEST);
    }

    public void doLocalDownload() {
        doRequest(OPERATION_LOCALDOWNLOAD);
    }

    public void doCallTms() {
        doRequest(OPERATION_CALLTMS);
    }

    public void doCheckVersion() {
        doRequest(OPERATION_VERSION);
    }

    public void doPingAxis() {
        doRequest(OPERATION_PINGAXIS);
    }

    public void doTicketReprint(){
        doRequest(OPERATION_TICKETREPRINT);
    }

    /**
     * The user data goes in user_data1; for DEBIT_ID, doInBackground calls the debit overload that
     * takes no ticket number.
     */
    public void doDebitWithId(String amount, String currency, String userdata1){
        doRequest(OPERATION_DEBITID, amount, currency, userdata1);
    }

    /**
     * Runs on the task's worker thread. Each request to the UI is a message to msgFromC3Handler_
     * followed by a blocking wait on one of two queues filled through msgToC3Handler_. Each queue
     * is guarded by its own monitor, and a notify follows every add. These waits must never run on
     * the thread that owns msgToC3Handler_, because the reply could then never be queued.
     */
    class C3Callbacks implements JC3ApiInterface.JC3ApiCallbacks {
        private LinkedList<Key> queueKey_ = new LinkedList<>();
        private LinkedList<String> queueString_ = new LinkedList<>();
        /**
         * When true, printTicket treats its argument as a file path; when false, it treats it as
         * the ticket text.
         */
        private boolean printTicketFile_;

        public C3Callbacks() {
            this(false);
        }

        public C3Callbacks(boolean ticketWithFile) {
            printTicketFile_ = ticketWithFile;
        }

        public boolean getPrintTicketFile() {
            return printTicketFile_;
        }

        public void setPrintTicketFile(boolean printTicketFile) {
            printTicketFile_ = printTicketFile;
        }

        /**
         * Called at the start of each connectTerminal, so replies left over from an earlier
         * operation are not taken as answers to the new one.
         */
        public void queuesClear() {
            queueClear(queueKey_);
            queueClear(queueString_);
        }

        /**
         * Removes items only while the queue is non-empty, so the zero timeout below, which for
         * Object.wait means waiting without limit, is normally not reached.
         */
        private void queueClear(LinkedList<?> queue) {
            while (!queueEmpty(queue)) {
                dequeueObject(queue, 0);
            }
        }

        private boolean queueEmpty(LinkedList<?> queue) {
            boolean ret;
            synchronized (queue) {
                ret = queue.isEmpty();
            }
            return ret;
        }

        /**
         * Waits up to timeout milliseconds, and only when the queue is empty. If the queue is
         * still empty when the wait ends, whether by timeout, notify or a spurious wake, it
         * returns null. A timeout of 0 waits until notified.
         */
        private Object dequeueObject(LinkedList<?> queue, long timeout) {
            Object o = null;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    try {
                        queue.wait(timeout);
                    } catch (InterruptedException e) {
                        LMBLog.exception("InterruptedException", e.getMessage(), e);
                    }
                }
                if (!queue.isEmpty()) {
                    o = queue.removeFirst();
                }
            }
            return o;
        }

        @Override
        public int getSecurity() {
            int ret;
            // Wait for key code
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_INPUT, MESSAGE_INPUT_GETSECURITY, 0);
            msgToUI.sendToTarget();
            ret = getKey(true);
            // A key that has not arrived after the two-minute wait also comes back as STOP, so it
            // too is returned as ESCAPE.
            if (ret == 67) {
                ret = 65; // map STOP to ESCAPE
            }
            return ret;
        }

        @Override
        public int getSalesConfirmation() {
            int ret;
            // Wait for key code
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_INPUT, MESSAGE_INPUT_GETSALESCONFIRM, 0);
            msgToUI.sendToTarget();
            ret = getKey(true);
            if (ret == 67) {
                ret = 65; // map STOP to ESCAPE
            }
            return ret;
        }

        public void queueKey(int key) {
            synchronized (queueKey_) {
                queueKey_.addLast(new Key(key));
                queueKey_.notify();
            }
        }

        /**
         * With wait false and an empty queue, returns STOP at once. Otherwise it waits up to
         * 120000 ms (two minutes) and returns STOP if no key arrives.
         */
        public int getKey(boolean wait) {
            int ret;
            if (wait || keyAvailable()) {
                Key key = (Key) dequeueObject(queueKey_, 120000);
                ret = (key != null ? key.getKey() : 67);
            } else {
                // STOP key code when no key is available
                ret = 67;
            }
            return ret;
        }

        @Override
        public int getKey() {
            // Do not wait for key
            return getKey(false);
        }

        @Override
        public boolean keyAvailable() {
            return !queueEmpty(queueKey_);
        }

        public void queueString(String str) {
            synchronized (queueString_) {
                queueString_.addLast(str);
                queueString_.notify();
            }
        }

        @Override
        public int getString(StringBuffer str, int len, String default_str) {
            // Asks the UI for up to len characters, with default_str in obj, then waits up to two
            // minutes. A longer reply is cut: with len 4, "123456" appends "1234". No reply
            // returns 65; otherwise the initial 18 is returned.
            int ret = 18;
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_INPUT, MESSAGE_INPUT_GETSTRING, len, default_str);
            msgToUI.sendToTarget();
            // Wait for reply on queue string
            String input = (String) dequeueObject(queueString_, 120000);
            if (input != null) {
                if (input.length() > len) {
                    input = input.substring(0, len);
                }
                str.append(input);
            } else {
                ret = 65;
            }
            return ret;
        }

        /**
         * Posted before each process call, so the UI can prepare before any display or input
         * request arrives.
         */
        public void startC3Operation() {
            // Notify start of C3 processing
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_STARTUP);
            msgToUI.sendToTarget();
        }

        @Override
        public void display(String message, int wait) {
            logger_.info(message);
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_DISPLAY, wait, 0, message);
            msgToUI.sendToTarget();
            if (wait != 0) {
                if (wait == 1) {
                    // Wait for key
                    getKey(true);
                } else if (wait == 2) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LMBLog.exception("InterruptedException", e.getMessage(), e);
                    }
                }
            }
        }

        @Override
        public void printTicket(String ticket) {
            LMBLog.d("JC3", "C3 print ticket : ticket file `" + ticket + "'");
            String ticketContent = null;
            if (printTicketFile_) {
                logger_.info("C3 print ticket from file `" + ticket + "'");
                File f = new File(ticket);
                if (!f.exists()) {
                    logger_.warn("Ticket file not found !");
                } else {
                    try {
                        ByteBuffer buf = ByteBuffer.createFromFile(ticket);
                        ticketContent = new String(buf.getArray());
                    } catch (IOException e) {
                        logger_.error("C3 print ticket exception : " + e);
                    }
                }
            } else {
                logger_.info("C3 print ticket from buffer");
                ticketContent = ticket;
            }
            if (ticketContent != null) {
                Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_PRINT, ticketContent);
                msgToUI.sendToTarget();

                // Wait for print status
                String status = (String) dequeueObject(queueString_, 60000);
                if (status != null) {
                    logger_.info("Print status : " + status);
                }
            }
        }

        /**
         * Wraps a key code as an object in the key queue, so that dequeueObject can return null
         * for a timeout.
         */
        class Key {
            int key_;

            Key(int key) {
                key_ = key;
            }

            int getKey() {
                return key_;
            }
        }
    }

    /**
     * doInBackground runs the static release off the UI thread, and onPostExecute then hands the
     * Boolean result to the UI handler as MESSAGE_RELEASE.
     */
    class C3ReleaseResourcesAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = JC3ApiInterface.releaseResources(logger_);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_RELEASE, result);
            msgToUI.sendToTarget();
        }
    }

    /**
     * Each instance runs one operation: doInBackground connects, converts the amount and
     * dispatches, and onPostExecute posts the response, which is null after any exception, as
     * MESSAGE_C3RSPN.
     */
    class C3AsyncTask extends AsyncTask<String, Integer, JC3ApiC3Rspn> {
        boolean c3NetMaintain_; // Keep Axis stack alive
        boolean pclMaintain_; // Keep PCL stack alive
        String c3Protocol_;
        String concertProtocolType_;

        /**
         * The pclPairingFile argument is written to the enclosing object's pclPairingFile_ field,
         * which connectTerminal then reads.
         */
        C3AsyncTask(boolean c3NetMaintain, boolean pclMaintain, String c3Protocol, String pclPairingFile, String concertProtocolType) {
            c3NetMaintain_ = c3NetMaintain;
            pclMaintain_ = pclMaintain;
            c3Protocol_ = c3Protocol;
            pclPairingFile_ = pclPairingFile;
            concertProtocolType_ = concertProtocolType;
        }

        C3AsyncTask(boolean c3NetMaintain, boolean pclMaintain, String c3Protocol, String pclPairingFile) {
            c3NetMaintain_ = c3NetMaintain;
            pclMaintain_ = pclMaintain;
            pclPairingFile_ = pclPairingFile;
            c3Protocol_ = c3Protocol;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Rebuilds c3Params_ from scratch for c3Protocol_ but creates c3_ only when it is null, so
         * one interface is reused across operations of the same protocol.
         */
        private void connectTerminal() throws Exception {
            if (c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3NET_ANDROID) || c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3NET_EMBEDDED) || c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3SIMULATOR) || c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_PROTOCOL_CONCERT)) {
                // Repeats the protocol-change check on the worker thread, using the protocol this
                // task captured.
                if (c3_ != null) {
                    if (lastC3Protocol_ != null) {
                        if (!lastC3Protocol_.equals(c3Protocol_)) {
                            // Interface changes: release all resources
                            JC3ApiInterface.releaseResources(logger_);
                            c3_ = null;
                        }
                    }
                }
                lastC3Protocol_ = c3Protocol_;
                // Init parameters
                c3Params_.clear();
                callbacks_.queuesClear();
                // Fixed to false, so the C3 log level is always INFO.
                boolean enableDebugLogs = false;
                if (enableDebugLogs) {
                    c3Params_.setLog4jLevel("DEBUG");
                } else {
                    c3Params_.setLog4jLevel("INFO");
                }

                // Set PCL transport layer
                if (c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_PROTOCOL_CONCERT)) {
                    // Configure PCL
                    c3Params_.setPclStartBefore(true);
                    // PCL is started before each operation and stopped afterwards, unless
                    // pclMaintain was set when the task was created.
                    c3Params_.setPclStopAfter(!pclMaintain_);
                    c3Params_.setPclConnectMethod("polling");
                    if (pclPairingFile_ != null) {
                        c3Params_.setPclPairingFile(pclPairingFile_);
                    }
                    // The PCL bridge listens on TCP port 9599, and the Concert address points to
                    // that same port on loopback, so Concert traffic goes through the bridge.
                    c3Params_.setPclBridgeTcpPort("9599");

                    // Configure Concert
                    c3Params_.setConcertAddress("tcpa:127.0.0.1:9599");
                    c3Params_.setConcertTimeout("180000");

                    // The default field value "3" selects "E+".
                    if (concertProtocolType_.equals(SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_5)) {
                        c3Params_.setConcertProtocol("5");
                    } else if (concertProtocolType_.equals(SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_6)) {
                        c3Params_.setConcertProtocol("6");
                    } else if (concertProtocolType_.equals(SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_E)) {
                        c3Params_.setConcertProtocol("E");
                    } else if (concertProtocolType_.equals(SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_E_EXT)) {
                        c3Params_.setConcertProtocol("E+");
                    }
                    if (c3_ == null) {
                        c3_ = new JC3ApiInterfaceConcertAndroid(callbacks_, c3Params_, logger_, context_);
                    }
                } else if (c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3NET_ANDROID) || c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3NET_EMBEDDED)) {
                    boolean c3NetInTerminal = c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3NET_EMBEDDED);
                    // Configure PCL
                    c3Params_.setPclStartBefore(true);
                    c3Params_.setPclStopAfter(!pclMaintain_);
                    c3Params_.setPclConnectMethod("polling");
                    if (pclPairingFile_ != null) {
                        c3Params_.setPclPairingFile(pclPairingFile_);
                    }
                    String bridgePort;
                    if (c3NetInTerminal) {
                        bridgePort = "9518";
                    } else {
                        bridgePort = "9599";
                    }
                    c3Params_.setPclBridgeTcpPort(bridgePort);

                    // Configure c3net
                    if (!c3NetInTerminal) {
                        // Start c3net here
                        c3Params_.setC3NetStartBefore(true);
                        c3Params_.setC3NetStartDelay("500");
                        c3Params_.setC3NetStopAfter(!c3NetMaintain_);
                        // Fixed to false, so the config folder constant is always used.
                        boolean useDefaultStartDir = false;
                        String c3startDirectory;
                        if (useDefaultStartDir) {
                            c3startDirectory = "/sdcard/com.alnolix.c3driver";
                        } else {
                            c3startDirectory = SETTINGS_INGENICO_C3CONFIG_FOLDER;
                        }
                        // On failure, the return leaves only connectTerminal; doInBackground then
                        // continues with whatever c3_ holds, and if c3_ is null the process call
                        // throws, which yields a null response.
                        boolean done = JC3ApiUtilsAndroid.createAndroidDefaultC3Config(c3startDirectory);
                        if (!done) {
                            logger_.error("Failed to create default c3config file in directory `" + c3startDirectory + "'");
                            return;
                        } else {
                            c3Params_.setC3NetStartDir(c3startDirectory);
                        }
                    }
                    c3Params_.setC3NetPollKeyMethod("rxloop");
                    c3Params_.setC3NetPollKeyFrequency("100");
                    c3Params_.setC3NetAddress("127.0.0.1:9518");
                    // Values are in milliseconds: 180000 is three minutes per operation, and
                    // 600000 is ten minutes for downloads.
                    c3Params_.setC3NetTimeout("180000");
                    c3Params_.setC3NetTimeoutDownload("600000");
                    // In this mode tickets arrive as text, and the callback flag is set to match
                    // so printTicket does not treat that text as a path.
                    boolean c3NetTicketWithFile = false;
                    c3Params_.setC3NetPrintTicketFile(c3NetTicketWithFile);
                    callbacks_.setPrintTicketFile(c3NetTicketWithFile);
                    if (c3_ == null) {
                        c3_ = new JC3ApiInterfaceNetAndroid(callbacks_, c3Params_, logger_, context_);
                    }
                } else if (c3Protocol_.equals(SETTING_C3_PROTOCOL_TYPE_C3SIMULATOR)) {
                    // The simulator hands over ticket file paths, so the callbacks read each file
                    // before posting its content.
                    boolean simTicketWithFile = true;
                    callbacks_.setPrintTicketFile(simTicketWithFile);
                    if (c3_ == null) {
                        c3_ = new JC3ApiInterfaceSimAndroid(JC3ApiUtilsAndroid.getExternalHomeDirectory(context_), callbacks_, c3Params_, logger_);
                    }
                }
            } else {
                // doInBackground catches this, so an unknown protocol ends with a logged error and
                // a null response.
                throw new Exception("C3 Mode `" + c3Protocol_ + "' not supported");
            }
        }

        @Override
        protected JC3ApiC3Rspn doInBackground(String... params) {
            JC3ApiC3Rspn rspn = null;
            try {
                connectTerminal();

                String C3Operation = params[0];
                String tpv = params[1];
                String cashier = params[2];
                String C3Amount = params[3];
                // Converts the decimal amount string to cents, rounded: "12.50" * 100 gives 1250,
                // and "0.53" * 100 (52.999996 as a float) gives 53. A null or unparsable amount
                // throws, is caught below, and yields a null response.
                float amountFloatValue = Float.parseFloat(C3Amount) * 100;
                int amount = Math.round(amountFloatValue);
                String C3Currency = params[4];
                String ticketNumber = params[5];
                String user_data1 = params[6];
                String user_data2 = params[7];

                if (callbacks_ != null) {
                    callbacks_.startC3Operation();
                }
                // Send operation to C3
                if (C3Operation.equals(OPERATION_INIT)) {
                    logger_.info("Processing C3 init...");
                    rspn = c3_.processC3Init(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_DEBIT)) {
                    logger_.info("Processing C3 debit...");
                    rspn = c3_.processC3Debit(tpv, cashier, amount, C3Currency, ticketNumber, user_data1, user_data2);
                } else if (C3Operation.equals(OPERATION_CREDIT)) {
                    logger_.info("Processing C3 credit...");
                    rspn = c3_.processC3Refund(tpv, cashier, amount, C3Currency, ticketNumber, user_data1, user_data2);
                } else if (C3Operation.equals(OPERATION_ANNULATION)) {
                    logger_.info("Processing C3 cancellation...");
                    rspn = c3_.processC3Cancellation(tpv, cashier, amount, C3Currency, ticketNumber, user_data1, user_data2);
                } else if (C3Operation.equals(OPERATION_AUTOTEST)) {
                    logger_.info("Processing C3 autotest...");
                    rspn = c3_.processC3AutoTest(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_LOCALDOWNLOAD)) {
                    logger_.info("Processing C3 localdownload...");
                    rspn = c3_.processC3LocalDownload(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_CALLTMS)) {
                    logger_.info("Processing C3 call tms...");
                    rspn = c3_.processC3CallTMS(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_VERSION)) {
                    logger_.info("Processing C3 version...");
                    rspn = c3_.processC3Version(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_PINGAXIS)) {
                    logger_.info("Processing C3 ping...");
                    rspn = c3_.processC3PingAxis(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_TICKETREPRINT)) {
                    logger_.info("Processing C3 ticket reprint...");
                    rspn = c3_.processC3TicketReprint(tpv, cashier);
                } else if (C3Operation.equals(OPERATION_DEBITID)) {
                    logger_.info("Processing C3 debit with id...");
                    rspn = c3_.processC3Debit(tpv, cashier, amount, C3Currency, user_data1, user_data2);
                } else {
                    // An unknown code posts an empty display message with no wait and returns a
                    // null response.
                    if (callbacks_ != null) {
                        callbacks_.display("", 0);
                    }
                }
            } catch (Exception e) {
                logger_.error("C3 Processing exception : " + e);
                LMBLog.exception("Exception", e.getMessage(), e);
            }
            return rspn;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(JC3ApiC3Rspn result) {
            Message msgToUI = msgFromC3Handler_.obtainMessage(MESSAGE_C3RSPN, result);
            msgToUI.sendToTarget();
        }
    }

    protected Context context_;
    protected JC3ApiInterface c3_;
    protected Handler msgFromC3Handler_; // Communication C3 -> UI
    protected Handler msgToC3Handler_; // Communication UI -> C3

    protected JC3ApiParams c3Params_;
    protected Logger logger_;
    protected C3Callbacks callbacks_;
    /**
     * Sent as params[1] with every operation.
     */
    protected String tpv;
    /**
     * Cashier identifier sent as params[2] with every operation; nothing in this class changes it.
     */
    protected String cashier = "1";
    protected String c3Protocol = SETTING_C3_PROTOCOL_TYPE_C3NET_ANDROID; // Protocole C3 utilise

    protected String pclPairingFile_ = SETTINGS_INGENICO_PAIRED_DEVICE_FILENAME; // Fichier appairage PCL utilise

    protected String lastC3Protocol_; // To detect whether protocol changes (if so release all resources for it to be properly configured)

    protected String concertProtocolType = SETTING_CONCERT_PROTOCOL_TYPE_PROTOCOL_E_EXT; // Protocole Concert utilise (seulement si Concert valide)

    /**
     * Created at the first pairing check and then reused, even if pclPairingFile_ changes later.
     */
    protected PclUtilities pclUtils_;

    /**
     * Both default to false, in which case each task stops the c3net and PCL stacks after its
     * operation.
     */
    protected boolean c3NetMaintain; //conservation des stacks Axis du client
    protected boolean pclMaintain; //conservation du stacks PCL
}
