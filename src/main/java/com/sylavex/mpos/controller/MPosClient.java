/*
 * Each request runs to its end before the next is taken from the queue, and its result goes back
 * through the callback on this client's thread. A login asks the terminal for its identity,
 * creates the server client and keeps its context as the session only when the server accepts it.
 * A payment reads a card on the terminal, then sends four server requests in a chain (open,
 * terminal risk, authorization, completion), each one sent only when the answer before it was
 * accepted. Each answer updates the session context, and the statuses returned are read from it.
 */
package com.sylavex.mpos.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.sylavex.BluetoothClientThread;
import com.sylavex.BufferedLogger;
import com.sylavex.ByteCodec;
import com.sylavex.Flag;
import com.sylavex.FlagSet;
import com.sylavex.LoadBalancedClient;
import com.sylavex.Message2;
import com.sylavex.MessageFields;
import com.sylavex.Packet;
import com.sylavex.ReceiptCopy;
import com.sylavex.SylavexTransactionContext;
import com.sylavex.TlvCodec;
import com.sylavex.TransactionSession;
import com.sylavex.XpdeRequestBuilder;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;
import com.sylavex.mpos.callback.ActionType;
import com.sylavex.mpos.callback.UICallback;
import com.sylavex.mpos.callback.UIRequest;
import com.sylavex.mpos.model.Currency;
import com.sylavex.mpos.model.GlobalStatus;
import com.sylavex.mpos.model.LoginRequest;
import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.MessageCode;
import com.sylavex.mpos.model.TerminalInformation;
import com.sylavex.mpos.model.TransactionRequest;
import com.sylavex.mpos.model.TransactionResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

/**
 * The mPOS client: runs each login and transaction, one at a time and in order, on its own thread
 * once started. It talks to the card terminal over the Bluetooth link (BluetoothClientThread,
 * framed messages read with MessageFields) and to the payment server with XPDE requests
 * (XpdeRequestBuilder, LoadBalancedClient), keeps the server's answers in a
 * SylavexTransactionContext and reports through the UICallback.
 *
 * Terminal messages (text between STX and ETX): "90" asks for the terminal's identity, answered
 * by "90", status, sub code, the 8-character terminal identifier and the software version. "52",
 * the amount on 12 digits, the currency number on 3 digits, US and the application identifier
 * (hex) asks for a card, answered by "52", status, sub code, the card's track 2, US, the card's
 * label, US and its application identifier. Status "0" means done.
 */
public class MPosClient extends Thread {

    /**
     * Time limit for the terminal's answer, once it has acknowledged the message: one minute.
     */
    private static final long TERMINAL_TIMEOUT_MS = 60 * 1000;
    private static final String TERMINAL_OK = "0";
    /**
     * Tag, among a transaction data's application tags, of the flags; its value bytes, as hex
     * text, make a FlagSet.
     */
    private static final int TAG_FLAGS = 0xDFE302;
    /**
     * Tag of the packet that sends the card's track 2 to the server with the transaction.
     */
    private static final int TAG_CARD_DATA = 0xDFE375;
    /**
     * Tag of one receipt; its value is itself TLV, holding the copy-type and text packets tagged
     * below.
     */
    private static final int TAG_RECEIPT = 0xFFE36C;
    private static final int TAG_RECEIPT_COPY = 0xDFE36A;
    private static final int TAG_RECEIPT_TEXT = 0xDFE36B;
    /** Status labels and extended result codes (GlobalStatus, ExtendedResult) of the answers built here. */
    private static final String ERROR = "Error";
    private static final String REFUSED = "Refused";
    /**
     * Given with Refused whenever the terminal answers the card request with a status other than
     * "0", whatever the reason.
     */
    private static final int USER_ABORT = 30;
    /**
     * Given when a transaction is asked for before any accepted login.
     */
    private static final int SESSION_TIMEOUT = 62;
    /**
     * Given when the terminal is not found, does not acknowledge or does not answer in time.
     */
    private static final int POSMATE_CONNECTION_ERROR = 1000;
    /**
     * Given when no server answered a request.
     */
    private static final int NEPSA_CONNECTION_ERROR = 1001;

    private final UICallback callback;
    private final Logger logger;
    private final Context context;
    /**
     * Holds only LoginRequest and TransactionRequest objects: run() treats anything that is not a
     * LoginRequest as a TransactionRequest.
     */
    private final LinkedBlockingQueue<Object> requests = new LinkedBlockingQueue<>();

    /**
     * Opened on the first terminal message and kept for the next ones; closeTerminal sets it back
     * to null so the next message reconnects.
     */
    private BluetoothClientThread terminal;
    /**
     * Replaced by each login, so every later request goes to the servers of the last login.
     */
    private LoadBalancedClient server;
    /** The logged-in session: null before the first successful login. */
    private SylavexTransactionContext session;
    /**
     * Written by close() on the caller's thread and read by run() on this one.
     */
    private volatile boolean closed;

    /**
     * With debug, everything the library logs goes to logger; otherwise only what the server asks
     * to capture is kept (BufferedLogger).
     */
    public MPosClient(UICallback callback, Logger logger, boolean debug, Context context) {
        super("MPosClient");
        this.callback = callback;
        // The delegate is set through a static call on BufferedLogger, not on this client.
        BufferedLogger.setDelegate(debug ? logger : null);
        this.logger = BufferedLogger.INSTANCE;
        this.context = context;
    }

    /** Queued: loginEnded reports the result. */
    public void login(LoginRequest request) {
        // Returns at once: the queue has no bound, so add does not block, and the work runs later
        // on this thread.
        requests.add(request);
    }

    /** Queued: transactionEnded reports the result. */
    public void startTransaction(TransactionRequest request) {
        requests.add(request);
    }

    /** Drops the queued requests and the terminal link; run() ends. */
    public void close() {
        // Set first so that the loop stops after the request in progress; the cleared requests get
        // no callback.
        closed = true;
        requests.clear();
        closeTerminal();
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                // Blocks until a request arrives; an interrupt ends the loop through the catch
                // below.
                Object request = requests.take();
                if (request instanceof LoginRequest) {
                    callback.loginEnded(doLogin((LoginRequest) request));
                } else {
                    callback.transactionEnded(doTransaction((TransactionRequest) request));
                }
            }
        } catch (InterruptedException e) {
            // closed
        } finally {
            // Releases the Bluetooth link however run ends, including when a request throws.
            closeTerminal();
        }
    }

    private LoginResponse doLogin(LoginRequest request) throws InterruptedException {
        show("CONNEXION LECTEUR", MessageCode.POSMATE_CONNECTION);
        // Fails with a connection error when the terminal cannot be reached or answers with a
        // status other than "0".
        Message2 identity = askTerminal(Message2.frame("90"), "90");
        if (identity == null || !TERMINAL_OK.equals(MessageFields.getStatus(identity))) {
            return new LoginResponse(ERROR, Collections.singletonList(POSMATE_CONNECTION_ERROR), null, null);
        }
        String terminalIdentifier = MessageFields.getTerminalId(identity);
        String version = MessageFields.getPayload(identity);
        callback.getTerminalInformationEnded(new TerminalInformation(terminalIdentifier, version));

        show("AUTHENTIFICATION", MessageCode.SYLAVEX_SERVER_AUTHENTICATION);
        server = new LoadBalancedClient(request.getNepwebUrlList(), request.getLoadBalancingAlgorithm().getValue(), logger, context);
        // A fresh context: it becomes the session only when the server accepts it, so a refused
        // login keeps the previous session in place.
        SylavexTransactionContext login = new SylavexTransactionContext(request.getUsername(), terminalIdentifier, version);
        XPDERequest xml = XpdeRequestBuilder.buildLoginRequest(terminalIdentifier, version, request.getUsername(),
                request.getPassword(), "fr", request.getToken(), null, null, null, Build.SERIAL, Build.MODEL, null);
        // A null transaction skips flag collection in exchange.
        if (exchange(login, xml, null) == null) {
            return new LoginResponse(ERROR, Collections.singletonList(NEPSA_CONNECTION_ERROR), null, null);
        }
        if (isAccepted(login)) {
            session = login;
        }
        // Returned even when refused, with the server's status, results and currencies; an
        // accepted login gives the user token.
        return new LoginResponse(login.getGlobalStatus(), login.getExtendedResults(), login.getUserToken(), currencies(login.getCurrencies()));
    }

    private TransactionResponse doTransaction(TransactionRequest request) throws InterruptedException {
        // Nothing is sent to the terminal or server without an accepted login.
        if (session == null) {
            return ended(ERROR, SESSION_TIMEOUT);
        }
        // Collects what the steps below share: the card packet, each server answer and the flags
        // gathered from them.
        TransactionSession transaction = new TransactionSession();
        switch (request.getType()) {
            // Duplicates and hardware reports need no card: one server request, whose answer is
            // read for receipts.
            case DUPLICATE:
                return receipts(exchange(session, XpdeRequestBuilder.buildReprintRequest(session, transaction), transaction));
            case HARDWARE_REPORT:
                return receipts(exchange(session, XpdeRequestBuilder.buildHardwareReportRequest(session), transaction));
            default:
                break;
        }
        Currency currency = request.getCurrency();
        show("PRESENTER CARTE", MessageCode.CARD_ENTRY_PROMPTED);
        // An empty AID when the session has none, so the message then ends with the separator.
        String aid = session.getAidBytes() == null ? "" : ByteCodec.toHex(session.getAidBytes());
        // Amount 1250 with currency number 978 gives "52000000001250978", then the unit separator
        // (char 31) and the AID in hex.
        Message2 card = askTerminal(Message2.frame(String.format("52%012d%03d", request.getAmount(), currency.getNumericalCode())
                + (char) 31 + aid), "52");
        if (card == null) {
            return ended(ERROR, POSMATE_CONNECTION_ERROR);
        }
        // Any status other than "0" counts as a user abort.
        if (!TERMINAL_OK.equals(MessageFields.getStatus(card))) {
            show("ABANDON", MessageCode.USER_ABORT);
            return ended(REFUSED, USER_ABORT);
        }
        // ISO-8859-1 gives one byte per character, so the packet length is the track's character
        // count.
        byte[] track2 = MessageFields.getTrack2(card).getBytes(StandardCharsets.ISO_8859_1);
        transaction.extraPacket = new Packet(TAG_CARD_DATA, track2.length, track2);
        transaction.label = MessageFields.getSecondField(card);
        transaction.aid = MessageFields.getThirdField(card);
        transaction.preferredName = session.getAidName();
        // A negative sequence leaves the counter text unset.
        if (session.getSequence() >= 0) {
            transaction.counterText = Integer.toString(session.getSequence());
        }

        show("LECTURE PUCE", MessageCode.PLEASE_WAIT);
        // Each exchange updates the session, so isAccepted(session) checks the answer just
        // received.
        transaction.firstResponse = exchange(session, XpdeRequestBuilder.buildOpenTransactionRequest(mode(request),
                request.getAmount(), currency.getFraction(), currency.getAlphaCode(), session, transaction), transaction);
        if (transaction.firstResponse == null || !isAccepted(session)) {
            return declined(transaction.firstResponse);
        }
        transaction.secondResponse = exchange(session, XpdeRequestBuilder.buildTerminalRiskRequest(session, transaction), transaction);
        if (transaction.secondResponse == null || !isAccepted(session)) {
            return declined(transaction.secondResponse);
        }
        show("AUTORISATION", MessageCode.AUTOR_IN_PROGRESS);
        transaction.thirdResponse = exchange(session, XpdeRequestBuilder.buildAuthorizationRequest(session, transaction), transaction);
        // Authorization must also be approved; an accepted but unapproved answer is reported as
        // Refused by declined.
        if (transaction.thirdResponse == null || !isAccepted(session) || !session.isApproved()) {
            return declined(transaction.thirdResponse);
        }
        // The completion answer gives the final status; the message shown depends on whether a
        // handwritten receipt came back.
        TransactionResponse response = receipts(exchange(session,
                XpdeRequestBuilder.buildCompletionRequest(session, transaction, request.getMerchantTransactionId()), transaction));
        if (response.isSuccessful()) {
            if (response.getHandWrittenTicket() != null) {
                show("PAIEMENT ACCEPTE AVEC SIGNATURE", MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE);
            } else {
                show("PAIEMENT ACCEPTE", MessageCode.PAYMENT_ACCEPTED);
            }
        }
        return response;
    }

    /**
     * Sends one request and applies the answer to context; the answer's flags are added to the
     * transaction's. Null when no server answered.
     */
    private XPDEResponse exchange(SylavexTransactionContext context, XPDERequest request, TransactionSession transaction) {
        XPDEResponse response;
        try {
            // Any failure of the call is logged and gives null, which callers turn into a server
            // connection error.
            response = server.callWebMethod(request);
        } catch (Exception e) {
            logger.severe("callWebMethod: " + e);
            return null;
        }
        // Applied before the flags are read, so the context reflects this answer even when flag
        // parsing fails.
        context.applyResponse(response);
        TransactionData data = firstData(response);
        // Flags are read only from the first transaction data.
        if (transaction != null && data != null && data.getAppTags() != null) {
            try {
                Packet flags = new TlvCodec(data.getAppTags()).getPacket(TAG_FLAGS);
                if (flags != null) {
                    for (Flag flag : new FlagSet(ByteCodec.toHex(flags.data))) {
                        // Flags add up across the steps of one transaction; none are removed.
                        transaction.getFlags().setFlag(flag);
                    }
                }
            } catch (Exception e) {
                // A flag parsing failure is logged and the answer is still returned.
                logger.severe("flags: " + e);
            }
        }
        return response;
    }

    /** The answer as a TransactionResponse, with the receipt copies that it carries. */
    private TransactionResponse receipts(XPDEResponse response) {
        if (response == null) {
            return ended(ERROR, NEPSA_CONNECTION_ERROR);
        }
        String customer = null;
        String handWritten = null;
        TransactionData data = firstData(response);
        if (data != null && data.getAppTags() != null) {
            try {
                // Only top-level receipt packets are read; others are skipped.
                for (Packet packet : new TlvCodec(data.getAppTags())) {
                    if (packet.type != TAG_RECEIPT) {
                        continue;
                    }
                    TlvCodec receipt = new TlvCodec(packet.data);
                    Packet copy = receipt.getPacket(TAG_RECEIPT_COPY);
                    Packet text = receipt.getPacket(TAG_RECEIPT_TEXT);
                    // A receipt missing its copy type or its text is skipped.
                    if (copy == null || text == null) {
                        continue;
                    }
                    String ticket = new String(text.data, StandardCharsets.ISO_8859_1);
                    int code = TlvCodec.decodeUnsignedInt(copy.data);
                    // Other copy types are ignored; a later receipt of the same type replaces the
                    // earlier one.
                    if (code == ReceiptCopy.CUSTOMER.getCode()) {
                        customer = ticket;
                    } else if (code == ReceiptCopy.CUSTOMER_HANDWRITTEN.getCode()) {
                        handWritten = ticket;
                    }
                }
            } catch (Exception e) {
                // Tickets found before a parse failure are kept.
                logger.severe("receipts: " + e);
            }
        }
        // The status comes from the session, which exchange has just updated with this answer.
        return new TransactionResponse(session.getGlobalStatus(), session.getExtendedResults(), customer, handWritten);
    }

    private TransactionResponse declined(XPDEResponse response) {
        if (response == null) {
            // No refusal message is shown when the server did not answer.
            return ended(ERROR, NEPSA_CONNECTION_ERROR);
        }
        show("PAIEMENT REFUSE", MessageCode.PAYMENT_DECLINED);
        // An accepted answer without approval is a refusal too.
        return new TransactionResponse(isAccepted(session) ? REFUSED : session.getGlobalStatus(), session.getExtendedResults(), null, null);
    }

    /**
     * Sends a message to the terminal and waits for its answer of the given type. Null when there
     * is no paired terminal, no acknowledgement or no answer in time.
     */
    private Message2 askTerminal(Message2 message, String type) throws InterruptedException {
        if (terminal == null) {
            // Looks up the paired terminal; none found gives null, which callers report as a
            // terminal connection error.
            BluetoothDevice device = SylavexTransactionContext.findPosMateDevice(logger, null);
            if (device == null) {
                return null;
            }
            terminal = new BluetoothClientThread("PosMate", device, logger, true);
            terminal.start();
        }
        try {
            // The acknowledgement is boxed: null is checked first so the comparison does not unbox
            // null.
            Byte ack = terminal.sendMessageWithAck(message);
            if (ack == null || ack != Message2.ACK) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        Message2 answer = terminal.receiveMessage(TERMINAL_TIMEOUT_MS);
        // An answer of another type is dropped and counts as no answer.
        return answer != null && type.equals(MessageFields.getMessageType(answer)) ? answer : null;
    }

    /**
     * Synchronized because close() and the end of run() can both call it, from different threads.
     */
    private synchronized void closeTerminal() {
        if (terminal != null) {
            // After interrupting and closing, the field is cleared so the next terminal message
            // opens a new link.
            terminal.interrupt();
            terminal.closeConnections();
            terminal = null;
        }
    }

    private void show(String message, MessageCode code) {
        callback.postUIRequest(new UIRequest(ActionType.MESSAGE, message, code));
    }

    /** XpdeRequestBuilder's modes: 1 debit, 2 refund, 3 reversal. */
    private static int mode(TransactionRequest request) {
        // Duplicate and hardware report never reach here; debit, and any other type, gives 1.
        switch (request.getType()) {
            case CREDIT:
                return 2;
            case VOID:
                return 3;
            default:
                return 1;
        }
    }

    private static boolean isAccepted(SylavexTransactionContext context) {
        GlobalStatus status = GlobalStatus.fromString(context.getGlobalStatus());
        // Intermediate counts as accepted, letting the chain go on to the next step.
        return status == GlobalStatus.SUCCESS || status == GlobalStatus.INTERMEDIATE;
    }

    private static TransactionData firstData(XPDEResponse response) {
        if (response == null || response.getResponseBody() == null) {
            return null;
        }
        List<TransactionData> list = response.getResponseBody().getTransactionDataList();
        // Null when there is no answer, no body or no transaction data.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    private static TransactionResponse ended(String status, int extendedResult) {
        return new TransactionResponse(status, Collections.singletonList(extendedResult), null, null);
    }

    /** "EUR:978:2;USD:840:2" into Currency objects. */
    private static List<Currency> currencies(String currencies) {
        // Null or empty text gives an empty list.
        List<Currency> list = new ArrayList<>();
        if (currencies != null && !currencies.isEmpty()) {
            for (String entry : currencies.split(";")) {
                String[] fields = entry.split(":");
                // Fields are alpha code, numeric code, fraction: "EUR:978:2" gives new
                // Currency("EUR", 2, 978).
                list.add(new Currency(fields[0], Integer.parseInt(fields[2]), Integer.parseInt(fields[1])));
            }
        }
        return list;
    }
}
