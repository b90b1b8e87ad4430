package fr.zalritia.core.tp.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.sylavex.mpos.model.ExtendedResult;
import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.TransactionType;
import com.sylavex.standin.CardTerminal;
import com.sylavex.standin.PaymentBackEnd;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;

import java.net.BindException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * K3, C5 and C3 for a Sylavex terminal on a profile database: the card terminal stand-in is behind
 * the Bluetooth socket of Robolectric's shadows, the payment back-end stand-in listens on this
 * machine at the address of sylavex.properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SylavexDeviceTest {

    /**
     * Bluetooth address shared by the bonded device in setup and the SylavexDevice added in
     * addActiveTerminal.
     */
    private static final String ADDRESS = "00:11:22:33:44:88";

    /**
     * Started in setup and stopped in tearDown for every test.
     */
    private PaymentBackEnd backEnd;
    private CardTerminal terminal;
    /**
     * Stays null until addActiveTerminal runs, which tearDown checks before releasing.
     */
    private SylavexDevice device;

    /** What the payment popup's handler is told. */
    static class Recorder extends SylavexHandlerBlank {
        /**
         * A thread-safe list, so events can be added from any thread while next polls its size.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onLoginResultHandled(LoginResponse response, boolean successful) {
            events.add("login " + successful);
        }

        @Override
        public void onTransactionSuccessfull(String customerTicket) {
            events.add("paid " + customerTicket);
        }

        @Override
        public void onSignatureRequested() {
            events.add("signature");
        }

        @Override
        public void onTransactionFailed(ExtendedResult result, String errorName) {
            events.add("failed " + result + ": " + errorName);
        }

        /**
         * Returns the count-th event, 1-based, waiting up to 3000 rounds of 10 ms (about 30 s).
         * Each round idles the main looper so that handler calls posted to it run. For example,
         * next(2) after a payment returns the "paid ..." event that follows "login true".
         */
        String next(int count) throws InterruptedException {
            for (int i = 0; i < 3000 && events.size() < count; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // Fails with a message instead of letting get throw an index error when too few events
            // came.
            assertTrue("no answer from the terminal", events.size() >= count);
            return events.get(count - 1);
        }
    }

    @Before
    public void profileWithPairedTerminal() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        // A random last argument keeps each test's profile distinct from profiles left by earlier
        // tests.
        LMBProfile profile = new LMBProfile("http://127.0.0.1", "code", "login", "pwd", 1, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);

        // The back end runs before the terminal is paired, so it can already answer once a test
        // logs in.
        backEnd = startBackEnd();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice(ADDRESS);
        // The name and bonded set make the address show up among the adapter's paired devices with
        // the same name that addActiveTerminal uses.
        shadowOf(paired).setName("PosMate-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        terminal = terminalOn(paired);
    }

    /** The payment back end at the code's address, trusted by this JVM, with the till's account caisse1/secret of "MAGASIN TEST". */
    public static PaymentBackEnd startBackEnd() throws Exception {
        // The trust store properties are set before the back end starts, so TLS connections in
        // this JVM accept its certificate.
        System.setProperty("javax.net.ssl.trustStore", PaymentBackEnd.trustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", PaymentBackEnd.STORE_PASSWORD);
        PaymentBackEnd backEnd = backEndAtTheCodesAddress();
        // These credentials match the "caisse1"/"secret" login of the first test; any other
        // password is refused, as the second test expects.
        backEnd.addAccount("caisse1", "secret", "MAGASIN TEST");
        backEnd.start();
        return backEnd;
    }

    public static void stopBackEnd(PaymentBackEnd backEnd) {
        backEnd.stop();
        // Cleared so that later tests in the same JVM do not inherit this trust store.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** The card-terminal stand-in, started on the serial link of {@code paired}, which is made a Sylavex reader. */
    public static CardTerminal terminalOn(BluetoothDevice paired) throws Exception {
        // Granted so that Bluetooth calls needing this permission do not fail under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // BluetoothClass has no public constructor, so reflection builds one with this class
        // value.
        shadowOf(paired).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 0x1F00)));
        ShadowBluetoothSocket link = shadowOf(paired.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        CardTerminal terminal = new CardTerminal(link.getOutputStreamSink(), link.getInputStreamFeeder(), "12345678", "t3.1.0");
        terminal.start();
        return terminal;
    }

    /** The payment back end at the port of sylavex.properties; another build on this machine may hold it for a while. */
    public static PaymentBackEnd backEndAtTheCodesAddress() throws Exception {
        // Retries while the port is taken: attempts 0 to 600, 100 ms apart, about a minute in all,
        // after which the last BindException is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return new PaymentBackEnd(8443);
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() {
        if (device != null) {
            // Released before the back end stops.
            device.release();
        }
        stopBackEnd(backEnd);
    }

    /** K3: the terminal is added with its login and password, then made the active one. */
    private SylavexDevice addActiveTerminal(String password) {
        // The login and password are stored before the device exists; the login results in the
        // tests show that initialisation uses them.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_USER, "caisse1");
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_PWD, password);
        RoverCashConfig.TPV.addPaymentDevice(new SylavexDevice(ADDRESS, "PosMate-0001", false));
        // Index 0 is the device just added, since the profile is fresh.
        RoverCashConfig.TPV.setActivePaymentDevice(RoverCashConfig.TPV.getPaymentDevices().get(0));
        device = (SylavexDevice) RoverCashConfig.TPV.getActivePaymentDevice();
        return device;
    }

    @Test
    public void addedTerminalLogsInThenTakesACardPayment() throws Exception {
        SylavexDevice device = addActiveTerminal("secret");
        Recorder recorder = new Recorder();
        device.instanciate(recorder);
        device.initialisation();
        // instanciate sets the handler and initialisation logs in; login must succeed before any
        // payment.
        assertEquals("login true", recorder.next(1));

        // The card is presented before the request, so it is waiting when the terminal is asked.
        terminal.presentCard(";4970101234567893=2812101?", "CB", "A0000000421010");
        device.execute(TransactionType.DEBIT, "0.15", null, "T-1");

        String paid = recorder.next(2);
        assertTrue(paid, paid.startsWith("paid MAGASIN TEST"));
        // The dot-decimal amount 0.15 comes back on the ticket as "0,15 EUR", right-aligned after
        // MONTANT.
        assertTrue(paid, paid.contains("MONTANT         0,15 EUR\n"));

        // from the signature floor on, the customer signs
        device.execute(TransactionType.DEBIT, "250.00", null, "T-2");
        // Events so far: 1 login, 2 first ticket, 3 signature, 4 second ticket; so event 4 holds
        // the 250,00 amount and index 2 is the signature request.
        assertTrue(recorder.next(4).contains("MONTANT       250,00 EUR\n"));
        assertEquals("signature", recorder.events.get(2));
    }

    @Test
    public void aWrongPasswordAndARefusedCardComeBackAsFailures() throws Exception {
        SylavexDevice device = addActiveTerminal("wrong");
        Recorder recorder = new Recorder();
        device.instanciate(recorder);
        device.initialisation();
        // The back end refuses "wrong", so the handler gets a failed login.
        assertEquals("login false", recorder.next(1));

        // without a session the terminal is not asked
        device.execute(TransactionType.DEBIT, "10.00", null, "T-2");
        // Event 2 is the failure, with the localized session_timeout text as its name.
        assertEquals("failed SESSION_TIMEOUT: " + RuntimeEnvironment.getApplication().getString(R.string.session_timeout), recorder.next(2));
    }
}
