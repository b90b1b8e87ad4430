/*
 * Runs the tablet checkout against a local BackOfficeServer whose till data is edited to enable a
 * payment terminal, with one bonded Bluetooth device on the shadow adapter. Most tests add that
 * device on ConfigurationTpe through addTerminal. They then open Encaissement with a two-baguette
 * sale, as another app's intent would, and drive the card popup until it finishes. payByCard hands
 * the popup's result back to the checkout by hand, because Robolectric does not deliver results
 * between activities by itself. After each test the server is stopped, JC3ApiInterface releases
 * its resources, and any C3NetPeer the test opened is closed.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroidTest.C3NetPeer;
import com.alnolix.pclservice.PclService;
import com.sylavex.standin.CardTerminal;
import com.sylavex.standin.PaymentBackEnd;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDeviceTest;
import fr.zalritia.core.tp.sylavex.SylavexDeviceTest;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationTpe;
import fr.zalritia.rovercash.tablet.ui.activity.Encaissement;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpIngenicoCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCard;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpTerminalInit;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Card payments on a back office's till that has a payment terminal (tpe=1 in the till data the
 * sync receives), its terminal added on the terminals screen (K3): the Ingenico terminal's
 * initialisation from its line (C5); a card payment through the Ingenico popup over C3NET (C2),
 * through the Sylavex popup after its login (C3), and typed by hand with no terminal (C4).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CardPaymentTest {

    /**
     * Started for each test in the setup and stopped in end.
     */
    private BackOfficeServer backOffice;
    /**
     * Set only by the tests that go over C3NET; end closes it only when it is not null.
     */
    private C3NetPeer peer;
    /**
     * The only bonded device; addTerminal renames it before each terminal is added.
     */
    private BluetoothDevice paired;
    /**
     * The home screen reached through the back office in the setup; addTerminal and checkout both
     * start from it.
     */
    private Accueil home;

    @Before
    public void tillWithATerminal() throws Exception {
        // The till data is copied under target so the stub file stays unchanged; the replace
        // changes the till's tpe field from 0 to 1 only where the text has exactly that spacing.
        File shop = new File("target/boutique-tpe.json");
        String data = new String(Files.readAllBytes(new File("stubs/backoffice/boutique.json").toPath()), StandardCharsets.UTF_8);
        Files.write(shop.toPath(), data.replace("\"tpe\": 0", "\"tpe\": 1").getBytes(StandardCharsets.UTF_8));
        backOffice = new BackOfficeServer("ACT-1", shop, new File("target/backoffice-logs"));
        backOffice.start(0);
        // The same ACT-1 string is given to the server and to the home screen's start.
        home = TabletRun.backOfficeHome(backOffice, "ACT-1");
        // The device is built from its address and then made the only bonded device, the one the
        // terminal screens can list.
        paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
    }

    @After
    public void end() throws Exception {
        // end also runs after a failed test, so the peer is closed only if the test opened one.
        TabletRun.end();
        backOffice.stop();
        JC3ApiInterface.releaseResources(Logger.getLogger(CardPaymentTest.class));
        if (peer != null) {
            peer.close();
        }
    }

    /** The checkout of a sale of two baguettes, as another app opens it (M2). */
    private Encaissement checkout() throws Exception {
        // Each search adds one baguette to the sale kept in CurrentDocumentHolder, and the
        // intent's param_document extra is read from that holder.
        TabletSaleTest.search(home, "Baguette");
        TabletSaleTest.search(home, "Baguette");
        // Encaissement is opened through the action string and the param_document extra, the way
        // another app calls it; setClassName sends the intent to the checkout from the home
        // context.
        Intent call = new Intent("RoverCashEncaissement");
        Bundle extras = new Bundle();
        extras.putParcelable("param_document", CurrentDocumentHolder.getInstance().getCurrentDocument());
        call.putExtras(extras);
        call.setClassName(home, Encaissement.class.getName());
        return Robolectric.buildActivity(Encaissement.class, call).setup().get();
    }

    /**
     * Read again after each payment step, from the document the checkout holds rather than from
     * the holder.
     */
    private static List<LMBPayMethAbs> payments(Encaissement checkout) {
        return checkout.getDocument().getPayments().getPaymentsList();
    }

    /** K3 on the home's terminals screen: the paired terminal {@code name} is added as {@code type} and, alone, made active. */
    private ConfigurationTpe addTerminal(String name, int type, String... answers) throws Exception {
        // The name is set first because the chooser lists the paired device by name; choose picks
        // the device, then the type label, and each answer is typed into the next prompt, such as
        // the number for ingenico or the login and password for sylavex.
        shadowOf(paired).setName(name);
        ConfigurationMenu menu = TabletRun.menu(home, R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_tpe);
        ConfigurationTpe screen = TabletRun.next(menu, ConfigurationTpe.class);
        TabletRun.click(screen, R.id.config_add_tpe);
        PaymentTerminalTest.choose(name);
        PaymentTerminalTest.choose(screen.getString(type));
        for (String answer : answers) {
            PaymentTerminalTest.type(answer);
        }
        return screen;
    }

    /** The PCL companion bound as its app would be, and a C3NET peer at the address the code gives C3net. */
    static C3NetPeer ingenicoLink() throws Exception {
        // PclService is set up and registered for binding, so when the app binds to that component
        // it gets this instance's binder; the C3NetPeer then listens where IngenicoDeviceTest
        // places it.
        Application app = RuntimeEnvironment.getApplication();
        PclService companion = Robolectric.setupService(PclService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), companion.onBind(null));
        return IngenicoDeviceTest.peerAtTheCodesAddress();
    }

    /** Runs the looper while the terminal answers the popup, then for the 2 s it leaves its last message on screen. */
    static void awaitEnd(Activity popup) throws InterruptedException {
        // At most 3000 rounds of TabletRun.idle(10), stopping early once the popup is finishing;
        // if it never finishes, the assertion fails with the terminal message.
        for (int i = 0; i < 3000 && !popup.isFinishing(); i++) {
            TabletRun.idle(10);
        }
        assertTrue("the terminal did not answer", popup.isFinishing());
    }

    /** Clicks the card button, validates the amount on the popup it opens and hands its result back. */
    private static void payByCard(Encaissement checkout, Class<? extends Activity> type) throws Exception {
        checkout.findViewById(R.id.payMeth_card).performClick();
        // The card button starts its popup for a result; the test checks that the intent names the
        // expected popup class before building the popup from it.
        ShadowActivity.IntentForResult request = shadowOf(checkout).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        Activity popup = Robolectric.buildActivity(type, request.intent).setup().get();
        TabletRun.click(popup, R.id.valider);
        awaitEnd(popup);
        // The popup's result code and intent are passed back to the checkout by hand, and the
        // checkout records the payment from them.
        shadowOf(checkout).receiveResult(request.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    /** C5: the active Ingenico terminal's line starts its initialisation, then the first loading of its software. */
    @Test
    public void theActiveIngenicoTerminalIsInitialisedFromItsLine() throws Exception {
        peer = ingenicoLink();
        // The number typed here is the one the first command sent to the peer must carry, as
        // checked at the end.
        ConfigurationTpe screen = addTerminal("iCMP122-0001", R.string.ingenico, "12345678");
        // Confirms the popup that follows the addition; after it, the new device is the active
        // payment device read below.
        TabletRun.popupClick(R.id.buttonYes);
        IngenicoDevice device = (IngenicoDevice) RoverCashConfig.TPV.getActivePaymentDevice();
        // A new device has no initialisation date, so a date afterwards shows the initialisation
        // ran.
        assertNull(device.getLastInitialisationDate());
        TabletRun.click(screen, R.id.refresh_tpe);
        PopUpTerminalInit popup = TabletRun.next(screen, PopUpTerminalInit.class);
        awaitEnd(popup);

        // awaitEnd returns only once the popup is finishing, and its last message, still on
        // screen, must be the success string.
        assertEquals(screen.getString(R.string.init_success), ((TextView) popup.findViewById(R.id.message)).getText().toString());
        assertNotNull(device.getLastInitialisationDate());
        // an initialisation, then the local download of a terminal never initialised before
        assertEquals(2, peer.commands.size());
        // The first command is the initialisation and carries the terminal number typed in
        // addTerminal.
        assertEquals("12345678", peer.commands.get(0).getcTermNum());
    }

    @Test
    public void anIngenicoTerminalTakesTheCardPaymentOverC3Net() throws Exception {
        peer = ingenicoLink();
        addTerminal("iCMP122-0001", R.string.ingenico, "12345678");
        TabletRun.popupClick(R.id.buttonYes);

        Encaissement checkout = checkout();
        // The total is read before paying; BigDecimal compareTo ignores scale, so for example 2.50
        // and 2.5 compare equal to the card amount.
        BigDecimal total = checkout.getDocument().getPayments().getToPayValue();
        payByCard(checkout, PopUpIngenicoCard.class);

        assertEquals(1, payments(checkout).size());
        LMBCard card = (LMBCard) payments(checkout).get(0);
        assertEquals(0, total.compareTo(card.getAmount()));
        // The card payment keeps the terminal's answer in its extras: the operation type and the
        // client ticket text.
        assertEquals(101, card.getExtras().get("ticket_operation_ok_type"));
        assertTrue(card.getExtras().get("ticket_client").toString().startsWith("TICKET"));
    }

    @Test
    public void aSylavexTerminalTakesTheCardPaymentAfterItsLogin() throws Exception {
        // The card terminal is attached to the paired device and the back end is started before
        // the terminal is added; the finally block stops the back end even when an assertion
        // fails.
        CardTerminal terminal = SylavexDeviceTest.terminalOn(paired);
        PaymentBackEnd payments = SylavexDeviceTest.startBackEnd();
        try {
            addTerminal("PosMate-0001", R.string.sylavex, "caisse1", "secret");

            Encaissement checkout = checkout();
            BigDecimal total = checkout.getDocument().getPayments().getToPayValue();
            // The card is presented before payByCard runs, so it is already waiting when the
            // popup's validation starts the exchange.
            terminal.presentCard(";4970101234567893=2812101?", "CB", "A0000000421010");
            payByCard(checkout, PopUpSylavexCard.class);

            assertEquals(1, payments(checkout).size());
            LMBCard card = (LMBCard) payments(checkout).get(0);
            assertEquals(0, total.compareTo(card.getAmount()));
            assertEquals(1015, card.getExtras().get("ticket_operation_ok_type"));
            assertTrue(card.getExtras().get("ticket_client").toString().startsWith("MAGASIN TEST"));
        } finally {
            SylavexDeviceTest.stopBackEnd(payments);
        }
    }

    @Test
    public void withNoActiveTerminalTheCardAmountIsTypedByHand() throws Exception {
        // No terminal is added in this test, so the card button opens an amount dialog instead of
        // a popup started for a result; typing 1.00 gives one LMBCard of exactly that amount.
        Encaissement checkout = checkout();
        checkout.findViewById(R.id.payMeth_card).performClick();
        TabletCheckoutTest.typeInLatestDialog(R.id.popup_amt, "1.00");
        TabletSaleTest.clickInLatestDialog(R.id.validate);

        assertEquals(1, payments(checkout).size());
        assertTrue(payments(checkout).get(0) instanceof LMBCard);
        assertEquals(0, new BigDecimal("1.00").compareTo(payments(checkout).get(0).getAmount()));
    }
}
