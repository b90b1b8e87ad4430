package com.sylavex.mpos.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sylavex.mpos.callback.UICallback;
import com.sylavex.mpos.callback.UIRequest;
import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginRequest;
import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.MessageCode;
import com.sylavex.mpos.model.TerminalInformation;
import com.sylavex.mpos.model.TransactionRequest;
import com.sylavex.mpos.model.TransactionResponse;
import com.sylavex.mpos.model.TransactionType;
import com.sylavex.standin.CardTerminal;
import com.sylavex.standin.PaymentBackEnd;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Job N5: login and card transactions through MPosClient, with the card terminal stand-in on the
 * Bluetooth link of Robolectric's shadows and the payment back-end stand-in on this machine. The
 * library needs no more of the app than a Context, so the plain Application stands in for the app's.
 * The JDK's TLS provider reads the trust store set here afresh; Conscrypt would keep it for the
 * tests that follow in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MPosClientTest {

    /**
     * Track-2 style card data. The second test varies its last account digit to get a Luhn refusal
     * and its expiry digits to get a validity refusal.
     */
    private static final String CARD = ";4970101234567893=2812101?";
    /**
     * Presented together with CARD, and expected again on the ticket's CB line.
     */
    private static final String AID = "A0000000421010";

    private PaymentBackEnd backEnd;
    private CardTerminal terminal;
    private MPosClient client;
    private final Recorder recorder = new Recorder();

    /** What the client reports, in order. */
    static class Recorder implements UICallback {
        /**
         * Holds login, transaction and terminal-information results in arrival order. A blocking
         * queue lets the test thread wait until the client delivers them.
         */
        final LinkedBlockingQueue<Object> ended = new LinkedBlockingQueue<>();
        /**
         * Copy-on-write, so the test can read the list while callbacks append to it.
         */
        final List<MessageCode> messages = new CopyOnWriteArrayList<>();

        @Override
        public String postUIRequest(UIRequest request) {
            // Only the message code is kept, and every request gets null as its answer.
            messages.add(request.getCode());
            return null;
        }

        @Override
        public void loginEnded(LoginResponse response) {
            ended.add(response);
        }

        @Override
        public void transactionEnded(TransactionResponse response) {
            ended.add(response);
        }

        @Override
        public void getTerminalInformationEnded(TerminalInformation information) {
            ended.add(information);
        }

        <T> T next(Class<T> type) throws InterruptedException {
            // Waits up to 30 seconds, and a missing result fails the test. A result of another
            // type makes cast throw ClassCastException, so callers also check the order of
            // results.
            Object next = ended.poll(30, TimeUnit.SECONDS);
            assertNotNull("no answer from MPosClient", next);
            return type.cast(next);
        }
    }

    @Before
    public void setUp() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", PaymentBackEnd.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", PaymentBackEnd.STORE_PASSWORD);
        // The port given is 0, and loginRequest later reads getPort, so the test never depends on
        // a fixed port number.
        backEnd = new PaymentBackEnd(0);
        // This is the only account. Its password "secret" is what login uses, and "wrong" is
        // refused.
        backEnd.addAccount("caisse1", "secret", "MAGASIN TEST");
        backEnd.start();

        // The permission is granted on the same application the client is given, before the
        // adapter is used.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PosMate-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The UUID is the standard Serial Port Profile one for RFCOMM.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ShadowBluetoothSocket link = shadowOf(socket);
        terminal = new CardTerminal(link.getOutputStreamSink(), link.getInputStreamFeeder(), "12345678", "t3.1.0");
        terminal.start();

        client = new MPosClient(recorder, Logger.getLogger("MPosClientTest"), false, RuntimeEnvironment.getApplication());
        client.start();
    }

    @After
    public void tearDown() {
        client.close();
        client.interrupt();
        backEnd.stop();
        // Clearing the properties keeps the trust store out of later tests in the same JVM.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** The login request as SylavexDevice builds it from sylavex.properties, on the back end's port. */
    private LoginRequest loginRequest(String password) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/fr/zalritia/core/sylavex/sylavex.properties")) {
            properties.load(in);
        }
        String host = properties.getProperty("sylavex.ipport").split(":")[0];
        return new LoginRequest("caisse1", password, null, host + ":" + backEnd.getPort(), properties.getProperty("sylavex.url"), "MAGASIN TEST");
    }

    private void login() throws Exception {
        client.login(loginRequest("secret"));
        // The recorder receives the terminal information before the login result.
        TerminalInformation information = recorder.next(TerminalInformation.class);
        assertEquals("12345678", information.getSerialNumber());
        assertEquals("t3.1.0", information.getVersion());
        LoginResponse response = recorder.next(LoginResponse.class);
        assertTrue(response.isSuccessful());
        assertNotNull(response.getToken());
        // The first currency in the login answer must be EUR, number 978, with two fraction
        // digits.
        assertEquals("EUR", response.getCurrencyList().get(0).getAlphaCode());
        assertEquals(978, response.getCurrencyList().get(0).getNumericalCode());
        assertEquals(2, response.getCurrencyList().get(0).getFraction());
    }

    private TransactionResponse pay(long amount, String transactionId) throws InterruptedException {
        // The amount is in cents, as 1250 printing 12,50 EUR shows.
        client.startTransaction(new TransactionRequest(TransactionType.DEBIT, amount, null, false, transactionId));
        return recorder.next(TransactionResponse.class);
    }

    @Test
    public void loginThenCardPaymentsGiveTheirReceiptCopies() throws Exception {
        login();
        // One presentation serves both payments of this test.
        terminal.presentCard(CARD, "CB", AID);

        TransactionResponse small = pay(1250, "T-0001");
        assertTrue(small.isSuccessful());
        String ticket = small.getCustomerTicket();
        assertTrue(ticket, ticket.startsWith("MAGASIN TEST"));
        // Each ticket line is 24 characters with the value right-aligned. For example, TERMINAL
        // (8) plus 8 spaces plus 12345678 (8) makes 24, and CB plus 8 spaces plus the 14-digit AID
        // also makes 24.
        assertTrue(ticket, ticket.contains("TERMINAL        12345678\n"));
        assertTrue(ticket, ticket.contains("CB        A0000000421010\n"));
        // Only the last four digits of the card number are printed; the first twelve are starred.
        assertTrue(ticket, ticket.contains("************7893\n"));
        assertTrue(ticket, ticket.contains("MONTANT        12,50 EUR\n"));
        assertTrue(ticket, ticket.contains("T-0001\n"));
        assertTrue(ticket, ticket.contains("TICKET CLIENT"));
        // At 12,50 EUR there is no handwritten copy.
        assertNull(small.getHandWrittenTicket());
        assertTrue(recorder.messages.contains(MessageCode.PAYMENT_ACCEPTED));

        // From the signature floor on, the handwritten copy comes back too.
        TransactionResponse large = pay(25000, "T-0002");
        // 25000 cents prints as 250,00 EUR, still 24 wide with one fewer space.
        assertTrue(large.isSuccessful());
        assertTrue(large.getCustomerTicket().contains("MONTANT       250,00 EUR\n"));
        assertTrue(large.getHandWrittenTicket(), large.getHandWrittenTicket().contains("SIGNATURE CLIENT"));
        assertTrue(recorder.messages.contains(MessageCode.PAYMENT_ACCEPTED_WITH_SIGNATURE));

        // The last copies again.
        client.startTransaction(new TransactionRequest(TransactionType.DUPLICATE, 0, null, false, null));
        // The DUPLICATE request has a zero amount and no id, and it returns the same customer copy
        // as the last payment.
        assertEquals(large.getCustomerTicket(), recorder.next(TransactionResponse.class).getCustomerTicket());
    }

    @Test
    public void refusalsAndFailuresComeBackWithTheirReason() throws Exception {
        client.startTransaction(new TransactionRequest(TransactionType.DEBIT, 1000, null, false, null));
        // Paying before any login ends with SESSION_TIMEOUT.
        assertEquals(ExtendedResult.SESSION_TIMEOUT, recorder.next(TransactionResponse.class).getExtendedResultCode());

        client.login(loginRequest("wrong"));
        // Terminal information still arrives before the refused login, so it has to be taken off
        // the queue first.
        recorder.next(TerminalInformation.class);
        LoginResponse refused = recorder.next(LoginResponse.class);
        assertFalse(refused.isSuccessful());
        assertEquals(ExtendedResult.INCORRECT_PASSWORD, refused.getExtendedResultCode());

        login();
        // No card has been presented to the terminal yet in this test, and the payment ends with
        // UserAbort.
        assertEquals(ExtendedResult.UserAbort, pay(1000, null).getExtendedResultCode());
        terminal.presentCard(";4970101234567890=2812101?", "CB", AID);
        // Only the last digit differs from CARD, which breaks the Luhn check. The next card
        // differs from CARD only in its expiry digits.
        assertEquals(ExtendedResult.LuhnKeyIncorrect, pay(1000, null).getExtendedResultCode());
        terminal.presentCard(";4970101234567893=2001101?", "CB", AID);
        assertEquals(ExtendedResult.EndOfValidityError, pay(1000, null).getExtendedResultCode());
        terminal.presentCard(CARD, "CB", AID);
        // One cent over the back end's ceiling. The refusal carries no customer ticket, and the UI
        // was told PAYMENT_DECLINED.
        TransactionResponse tooHigh = pay(PaymentBackEnd.CEILING + 1, null);
        assertFalse(tooHigh.isSuccessful());
        assertEquals(ExtendedResult.AMOUNT_TOO_HIGH, tooHigh.getExtendedResultCode());
        assertNull(tooHigh.getCustomerTicket());
        assertTrue(recorder.messages.contains(MessageCode.PAYMENT_DECLINED));

        backEnd.stop();
        // With the back end stopped, the payment ends with NEPSA_CONNECTION_ERROR.
        assertEquals(ExtendedResult.NEPSA_CONNECTION_ERROR, pay(1000, null).getExtendedResultCode());
    }
}
