package fr.zalritia.core.tp.ingenico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroidTest.C3NetPeer;
import com.alnolix.pclservice.PclService;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.datas.profile.LMBProfile;

import java.io.File;
import java.net.BindException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * K3, C5 and C2 for an Ingenico terminal on a profile database: the terminal is paired over
 * Robolectric's Bluetooth shadows, the PCL companion is the stand-in of stubs/, and the C3NET
 * exchange goes to a C3NET peer on 127.0.0.1, at the address the code gives C3net.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IngenicoDeviceTest {

    private static final String ADDRESS = "00:11:22:33:44:77";

    private Application app;
    private C3NetPeer peer;

    /** What the terminal tells the till, as the payment popup's handler would show it. */
    static class Recorder extends IngenicoHandlerBlank {
        final List<String> events = new CopyOnWriteArrayList<>();
        JC3ApiC3Rspn response;

        @Override
        public void display(String text) {
            events.add("display " + text);
        }

        @Override
        public void gieClient(String ticket) {
            events.add("ticket " + ticket);
        }

        @Override
        public void onSuccess(JC3ApiC3Rspn rspn) {
            response = rspn;
            events.add("success");
        }

        @Override
        public void onError(JC3ApiC3Rspn rspn, int code, String message) {
            response = rspn;
            events.add("error " + code + " " + message);
        }

        void awaitResponse() throws InterruptedException {
            for (int i = 0; i < 1500 && response == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no response from the terminal", response);
        }
    }

    @Before
    public void profileWithPairedTerminal() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        LMBProfile profile = new LMBProfile("http://127.0.0.1", "code", "login", "pwd", 1, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(profile);
        RoverCashConfig.Profiles.setProfileActive(profile);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice terminal = adapter.getRemoteDevice(ADDRESS);
        shadowOf(terminal).setName("iCMP122-0001");
        shadowOf(adapter).setBondedDevices(Collections.singleton(terminal));
        PclService pclService = Robolectric.setupService(PclService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), pclService.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        JC3ApiInterface.releaseResources(Logger.getLogger(IngenicoDeviceTest.class));
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The peer at the address the code gives C3net, 127.0.0.1:9518; another build on this machine
     * may hold the port for a while.
     */
    public static C3NetPeer peerAtTheCodesAddress() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return new C3NetPeer(true, 9518);
            } catch (BindException e) {
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** K3: the terminal is added with its TPV number, then made the active one. */
    private IngenicoDevice addActiveTerminal() {
        new MappingManager().setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, "12345678");
        RoverCashConfig.TPV.addPaymentDevice(new IngenicoDevice(ADDRESS, "iCMP122-0001", false));
        assertTrue(IngenicoUtils.generateICMPConfig());
        RoverCashConfig.TPV.setActivePaymentDevice(RoverCashConfig.TPV.getPaymentDevices().get(0));
        PaymentDevice active = RoverCashConfig.TPV.getActivePaymentDevice();
        assertEquals(ADDRESS, active.getDevice().getAddress());
        return (IngenicoDevice) active;
    }

    @Test
    public void addedTerminalIsInitialisedThenDebitsRefundsAndCancels() throws Exception {
        peer = peerAtTheCodesAddress();
        IngenicoDevice device = addActiveTerminal();
        assertTrue(device.initialisationNeeded());

        Recorder init = new Recorder();
        device.setDisplayHandler(init);
        device.initialisation();
        init.awaitResponse();
        assertTrue(init.events.toString(), init.events.contains("success"));
        assertTrue(new File(IngenicoUtils.SETTINGS_INGENICO_C3CONFIG_FOLDER + "c3config").exists());
        // after a first initialisation the terminal's software is loaded
        Recorder update = new Recorder();
        device.setDisplayHandler(update);
        device.processFirmwareUpdate();
        update.awaitResponse();
        assertTrue(update.events.toString(), update.events.contains("success"));
        device.setLastInitialisationDateToNow();
        assertFalse(device.initialisationNeeded());

        String[][] operations = {{IngenicoDevice.OPERATION_DEBIT, "12.50"}, {IngenicoDevice.OPERATION_CREDIT, "0.53"},
                {IngenicoDevice.OPERATION_ANNULATION, "12.50"}};
        for (String[] operation : operations) {
            Recorder payment = new Recorder();
            device.setDisplayHandler(payment);
            device.execute(operation[0], operation[1], "978", "42", null, null);
            payment.awaitResponse();
            assertTrue(payment.events.toString(), payment.events.contains("success"));
            int cents = new BigDecimal(operation[1]).movePointRight(2).intValueExact();
            assertEquals(cents, Integer.parseInt(payment.response.getcAmount()));
            assertTrue(payment.events.toString(), payment.events.contains(
                    "ticket TICKET " + peer.commands.get(peer.commands.size() - 1).getcOperation() + " " + cents));
        }
        assertEquals("12345678", peer.commands.get(2).getcTermNum());
        // init, local download, debit, refund and cancellation are five different C3 operations
        assertEquals(5, peer.commands.stream().map(c -> c.getcOperation()).distinct().count());
    }

    @Test
    public void aRefusalReachesTheCallerAsAnError() throws Exception {
        peer = peerAtTheCodesAddress();
        peer.error = "0311";
        IngenicoDevice device = addActiveTerminal();
        Recorder payment = new Recorder();
        device.setDisplayHandler(payment);

        device.execute(IngenicoDevice.OPERATION_DEBIT, "30.00", "978", "43", null, null);

        payment.awaitResponse();
        assertTrue(payment.events.toString(), payment.events.get(payment.events.size() - 1).startsWith("error 311 C3 error [0311/"));
    }

    @Test
    public void theCodeTheTerminalAsksForIsTypedOnTheTill() throws Exception {
        peer = peerAtTheCodesAddress();
        peer.request = "S\u0005NUM AUTO ?";
        final IngenicoDevice device = addActiveTerminal();
        Recorder payment = new Recorder() {
            @Override
            public void getString(int maxLength) {
                events.add("asked " + maxLength);
                device.post("123456789");
            }
        };
        device.setDisplayHandler(payment);

        device.execute(IngenicoDevice.OPERATION_DEBIT, "80.00", "978", "45", null, null);

        payment.awaitResponse();
        assertTrue(payment.events.toString(), payment.events.contains("display NUM AUTO ?"));
        assertTrue(payment.events.toString(), payment.events.contains("asked 5"));
        // the code typed goes back cut to the length asked, with the validation key
        assertEquals("S\u001212345", peer.replies.get(0));
    }

    @Test
    public void theSimulatorRefusesTheDebitAsAnUnknownCommand() throws Exception {
        // the protocol and terminal number the till's C3 console uses in demo mode
        Recorder payment = new Recorder();
        LmbJC3ApiInterface jc3 = new LmbJC3ApiInterface(app, payment, IngenicoSimDevice.TPV_NUMBER);
        jc3.setProtocol(LmbJC3ApiInterface.SETTING_C3_PROTOCOL_TYPE_C3SIMULATOR);

        jc3.doDebit("12.50", "EUR");

        payment.awaitResponse();
        assertEquals("0128", payment.response.getcC3ErrorStr());
        assertTrue(payment.events.toString(), payment.events.get(payment.events.size() - 1).startsWith("error 128 "));
    }

    @Test
    public void withNoActivatedCompanionNothingIsSent() throws Exception {
        peer = peerAtTheCodesAddress();
        new MappingManager().setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, "12345678");
        IngenicoDevice device = new IngenicoDevice(ADDRESS, "iCMP122-0001", true);
        Recorder payment = new Recorder();
        device.setDisplayHandler(payment);

        device.execute(IngenicoDevice.OPERATION_DEBIT, "12.50", "978", "44", null, null);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(peer.commands.isEmpty());
        assertTrue(payment.events.isEmpty());
        assertEquals(app.getString(fr.zalritia.core.R.string.no_paired_devices), ShadowToast.getTextOfLatestToast());
    }
}
