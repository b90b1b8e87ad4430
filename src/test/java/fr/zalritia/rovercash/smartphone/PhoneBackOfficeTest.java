/*
 * Runs the phone app end to end against a local back-office server started for each test, from the
 * first launch to the seller's login and beyond. connect() walks the first-start screens and
 * enrols the till with the server's URL and code, and connectAndLogIn() then logs a seller in to
 * reach the sale screen. The tests build on that path to log out, remove the profile, add and
 * switch back office profiles, pay by card on one of two paired terminals, and print and mail a
 * past ticket again. Results between activities are handed over by hand with receiveResult, and
 * waits on background work go through waitFor with explicit timeouts.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import backoffice.BackOfficeServer;
import printer.ReceiptPrinter;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNetAndroidTest.C3NetPeer;
import com.alnolix.pclservice.PclService;
import com.sylavex.standin.CardTerminal;
import com.sylavex.standin.PaymentBackEnd;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDeviceTest;
import fr.zalritia.core.tp.ingenico.IngenicoUtils;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.tp.sylavex.SylavexDeviceTest;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.EntrepriseAddPortrait;
import fr.zalritia.rovercash.EntrepriseSyncActivityPortrait;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstActivity;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.phone.ui.activity.ConfigInit;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PHistorique;
import fr.zalritia.rovercash.smartphone.ui.activity.PLauncher;
import fr.zalritia.rovercash.smartphone.ui.activity.PLogin;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigApp;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpPayCardPortrait;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpSylavexCardPortrait;

/** Jobs A5, A8-A12, C2, C3 and D2 on a phone: the first back office through ConfigInit, the seller's login and logout, a second one, the switch between them, the profile removed, a card payment on the Ingenico and on the Sylavex terminal, a past ticket printed and mailed again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneBackOfficeTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards, so shop data copies and
     * server logs never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * One server per test, started in startServer and stopped in stopServer.
     */
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        // the shop's till has a card terminal
        File data = folder.newFile("boutique.json");
        // The stub is read by a path relative to the working directory; the exact text "tpe": 0 is
        // replaced, so a stub written with other spacing would be copied unchanged.
        String shop = new String(Files.readAllBytes(new File("stubs/backoffice/boutique.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), shop.replace("\"tpe\": 0", "\"tpe\": 1").getBytes(StandardCharsets.UTF_8));
        server = new BackOfficeServer("PHONE-2026", data, folder.newFolder("logs"));
        // Port 0 lets the system choose a free port, which is why every test takes the address
        // from getBaseUrl().
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A5 and A8 as a user goes through them, up to the sale screen. */
    private MainPhoneFragmentActivity connectAndLogIn() {
        PLogin login = connect();
        Spinner sellers = login.findViewById(R.id.login);
        // Sellers load after the server sync, so the test waits until the spinner has more than
        // one entry before picking position 1.
        waitFor(() -> sellers.getAdapter() != null && sellers.getAdapter().getCount() > 1);
        sellers.setSelection(1);
        idle();
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.connect).performClick();
        idle();
        return openNext(login, MainPhoneFragmentActivity.class);
    }

    private PLogin connect() {
        // Each step opens the screen its predecessor started, closing the offer screen and
        // choosing the back-office mode on the way.
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        PLauncher launcher = openNext(first, PLauncher.class);
        PTestRoverCashLite offer = openNext(launcher, PTestRoverCashLite.class);
        offer.findViewById(R.id.p_cross).performClick();
        RoverCashFirstStartActivity firstStart = openNext(offer, RoverCashFirstStartActivity.class);
        firstStart.findViewById(R.id.lmb_mode).performClick();
        PLauncher configLauncher = openNext(firstStart, PLauncher.class);

        // ConfigInit is opened from the launcher's own intent so that its result can be passed
        // back against that same intent.
        Intent configIntent = next(configLauncher, ConfigInit.class);
        ConfigInit config = open(ConfigInit.class, configIntent);
        ((EditText) config.findViewById(R.id.config_init_url)).setText(server.getBaseUrl());
        ((EditText) config.findViewById(R.id.config_init_code)).setText("PHONE-2026");
        config.findViewById(R.id.validate).performClick();
        assertEquals(ConfigInit.CONFIG_DONE, shadowOf(config).getResultCode());
        // Robolectric does not carry a result from one activity to another, so ConfigInit's result
        // is replayed on the launcher by hand.
        shadowOf(configLauncher).receiveResult(configIntent, ConfigInit.CONFIG_DONE, shadowOf(config).getResultIntent());

        // Waits up to 60 s for the sync that follows enrolment, until the launcher starts its next
        // screen; the active profile must then be a back office profile on the server's URL.
        waitFor(60000, () -> shadowOf(configLauncher).peekNextStartedActivity() != null);
        assertTrue(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile);
        assertEquals(server.getBaseUrl(), ((LMBProfile) RoverCashConfig.Profiles.getActiveProfile()).getAppUrl());

        return openNext(configLauncher, PLogin.class);
    }

    @Test
    public void theFirstBackOfficeIsConnectedThenASellerLogsInAndOut() {
        PLogin login = connect();
        Spinner sellers = login.findViewById(R.id.login);
        waitFor(() -> sellers.getAdapter() != null && sellers.getAdapter().getCount() > 1);
        sellers.setSelection(1);
        idle();
        EditText password = login.findViewById(R.id.password);
        password.setText("0000");
        login.findViewById(R.id.connect).performClick();
        idle();
        // A wrong password must keep the login screen open.
        assertFalse(login.isFinishing());

        password.setText("1234");
        login.findViewById(R.id.connect).performClick();
        idle();
        MainPhoneFragmentActivity main = openNext(login, MainPhoneFragmentActivity.class);
        assertTrue(login.isFinishing());

        // A9: the drawer's logout ends the seller's session and goes back to the login screen
        main.findViewById(R.id.drawer_menu_go_deco).performClick();
        PLogin again = openNext(main, PLogin.class);
        assertTrue(main.isFinishing());
        // After logout, autologin must give nothing, so the next start asks for a seller again.
        assertNull(RoverCashConfig.Login.autologin(again));
    }

    /**
     * Goes from the drawer through the configuration menu to the applications screen.
     */
    private static PhoneConfigApp openApplications(MainPhoneFragmentActivity main) {
        main.findViewById(R.id.drawer_menu_go_config).performClick();
        PhoneConfigurationMenu menu = openNext(main, PhoneConfigurationMenu.class);
        menu.findViewById(R.id.p_app).performClick();
        return openNext(menu, PhoneConfigApp.class);
    }

    @Test
    public void theProfileIsRemovedFromTheApplicationsScreen() {
        PhoneConfigApp apps = openApplications(connectAndLogIn());
        LinearLayout profiles = apps.findViewById(R.id.app_line_contenair);
        // Only the profile connect() created is listed at this point.
        assertEquals(1, profiles.getChildCount());

        profiles.getChildAt(0).findViewById(R.id.app_delete).performClick();
        dialog().findViewById(R.id.p_popup_yes).performClick();
        // The profile is gone once the first confirmation is accepted; the second dialog's
        // validation then restarts the app from its first activity.
        assertTrue(RoverCashConfig.Profiles.getAllProfiles(false).isEmpty());
        dialog().findViewById(R.id.p_validate).performClick();
        Intent restart = shadowOf(apps).getNextStartedActivity();
        assertEquals(RoverCashFirstActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** A10 then A11: a second back office is connected from the applications screen, then the first one's row is switched on and the app restarts into it. */
    @Test
    public void anotherBackOfficeIsConnectedThenTheFirstIsSwitchedBackOn() throws Exception {
        MainPhoneFragmentActivity main = connectAndLogIn();
        RoverCashProfile first = RoverCashConfig.Profiles.getActiveProfile();
        // A second server for the second back office, serving the stub unchanged and writing logs
        // to its own folder; the finally block stops it even when an assertion fails.
        BackOfficeServer other = new BackOfficeServer("PHONE-2027", new File("stubs/backoffice/boutique.json"), folder.newFolder("other-logs"));
        other.start(0);
        try {
            PhoneConfigApp apps = openApplications(main);
            apps.findViewById(R.id.p_connect_app_block).performClick();
            dialog().findViewById(R.id.p_popup_yes).performClick();
            leave(apps);
            EntrepriseSyncActivityPortrait sync = openNext(apps, EntrepriseSyncActivityPortrait.class);
            Intent toAdd = next(sync, EntrepriseAddPortrait.class);
            EntrepriseAddPortrait add = open(EntrepriseAddPortrait.class, toAdd);
            ((EditText) add.findViewById(R.id.config_init_url)).setText(other.getBaseUrl());
            ((EditText) add.findViewById(R.id.config_init_code)).setText("PHONE-2027");
            add.findViewById(R.id.validate).performClick();
            // As with ConfigInit, the add screen's result is replayed on the sync screen by hand.
            shadowOf(sync).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
            // Up to 60 s for the sync to end; it must report SYNC_DONE and leave the second
            // server's profile active.
            waitFor(60000, sync::isFinishing);
            assertEquals(EntrepriseSyncActivityPortrait.SYNC_DONE, shadowOf(sync).getResultCode());
            assertEquals(other.getBaseUrl(), ((LMBProfile) RoverCashConfig.Profiles.getActiveProfile()).getAppUrl());

            comeBack(apps);
            LinearLayout profiles = apps.findViewById(R.id.app_line_contenair);
            assertEquals(2, profiles.getChildCount());
            // the newest profile comes first; the user taps the first back office's switch
            profiles.getChildAt(1).findViewById(R.id.is_active).findViewById(R.id.layout).performClick();
            // Tapping the row's switch makes the first profile active again before any restart.
            assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(first));

            Activity restarted = open(RoverCashFirstActivity.class, next(apps, RoverCashFirstActivity.class));
            PLauncher launcher = openNext(restarted, PLauncher.class);
            // Launcher and login move on by themselves here, with no seller picked or password
            // typed by the test.
            waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
            PLogin login = openNext(launcher, PLogin.class);
            waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            openNext(login, MainPhoneFragmentActivity.class);
            assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(first));
            // The stored app URL must again be the first server's, not the second's.
            assertEquals(server.getBaseUrl(), new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_URL));
        } finally {
            other.stop();
        }
    }

    /** Pays the first article's sale on the paired terminal through {@code popup}: the card button, the popup's validation, its result back to the payment page, which then shows the receipt. */
    private static LMBCard payByCard(MainPhoneFragmentActivity main, Class<? extends Activity> popup) {
        addFirstArticle(main);
        // The current document is taken before paying so the checks below run on the same sale
        // object the payment is added to.
        LMDocument sale = CurrentDocumentHolder.getInstance().getCurrentDocument();
        main.findViewById(R.id.p_footer_right_text).performClick();
        idle();
        main.findViewById(R.id.p_pay_card_block).performClick();
        Intent toTerminal = next(main, popup);
        Activity terminal = open(popup, toTerminal);
        terminal.findViewById(R.id.valider).performClick();
        // Up to 30 s for the terminal popup to finish its exchange with the device.
        waitFor(30000, terminal::isFinishing);
        // The popup's result is replayed on the main screen, which records the payment and moves
        // its pager on.
        shadowOf(main).receiveResult(toTerminal, shadowOf(terminal).getResultCode(), shadowOf(terminal).getResultIntent());
        idle();

        assertEquals(1, sale.getPayments().getPaymentsList().size());
        assertTrue(sale.getPayments().getPaymentsList().get(0) instanceof LMBCard);
        assertTrue(sale.getPayments().isPaid());
        assertEquals(MainPhoneFragmentActivity.INDEX_RECU, main.getVentePager().getCurrentItem());
        return (LMBCard) sale.getPayments().getPaymentsList().get(0);
    }

    @Test
    public void aSaleIsPaidOnTheIngenicoTerminal() throws Exception {
        // The terminal's network peer is set up before logging in and closed in finally whatever
        // the outcome.
        C3NetPeer peer = IngenicoDeviceTest.peerAtTheCodesAddress();
        try {
            MainPhoneFragmentActivity main = connectAndLogIn();
            // K3 as the terminals screen stores it: a paired Ingenico, its PCL companion, the TPV number
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
            shadowOf(paired).setName("iCMP122-0001");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
            PclService pcl = Robolectric.setupService(PclService.class);
            // Binding to the PclService component now yields the binder of the service created
            // here.
            shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(main, PclService.class), pcl.onBind(null));
            new MappingManager().setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, "12345678");
            IngenicoDevice device = new IngenicoDevice(paired.getAddress(), "iCMP122-0001", false);
            RoverCashConfig.TPV.addPaymentDevice(device);
            // The device configuration is generated after the device is added and before it is
            // made active.
            IngenicoUtils.generateICMPConfig();
            RoverCashConfig.TPV.setActivePaymentDevice(device);

            LMBCard card = payByCard(main, PopUpPayCardPortrait.class);

            // the terminal was initialised, then debited with the amount due
            assertEquals(card.getAmount().movePointRight(2).intValueExact(), Integer.parseInt(peer.commands.get(peer.commands.size() - 1).getcAmount()));
        } finally {
            peer.close();
        }
    }

    /** C3: the Sylavex terminal logs in to its payment back end, reads the card, and the back end's receipt comes with the payment. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public void aSaleIsPaidOnTheSylavexTerminal() throws Exception {
        // The payment back end is started before login and stopped in finally.
        PaymentBackEnd payments = SylavexDeviceTest.startBackEnd();
        try {
            MainPhoneFragmentActivity main = connectAndLogIn();
            // K3 as the terminals screen stores it: a paired Sylavex reader, its login and password
            BluetoothDevice paired = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88");
            shadowOf(paired).setName("PosMate-0001");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
            // The reader is bound to the paired device, given login and password, and has a card
            // presented before the payment begins.
            CardTerminal reader = SylavexDeviceTest.terminalOn(paired);
            new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_USER, "caisse1");
            new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_PWD, "secret");
            SylavexDevice device = new SylavexDevice(paired.getAddress(), "PosMate-0001", false);
            RoverCashConfig.TPV.addPaymentDevice(device);
            RoverCashConfig.TPV.setActivePaymentDevice(device);
            reader.presentCard(";4970101234567893=2812101?", "CB", "A0000000421010");

            LMBCard card = payByCard(main, PopUpSylavexCardPortrait.class);

            // a debit accepted by the back end for the amount due, its customer receipt kept with the payment
            assertEquals(1015, card.getExtras().get("ticket_operation_ok_type"));
            assertEquals(2, card.getExtras().get("tpe_type"));
            String receipt = card.getExtras().get("ticket_client").toString();
            // The expected amount uses two decimals and a comma, so 3.2 is looked for as "3,20
            // EUR"; the receipt itself is the failure message.
            assertTrue(receipt, receipt.startsWith("MAGASIN TEST") && receipt.contains(card.getAmount().setScale(2).toPlainString().replace('.', ',') + " EUR"));
        } finally {
            SylavexDeviceTest.stopBackEnd(payments);
        }
    }

    @Test
    public void aPastTicketIsPrintedAgainAndSentByMailFromTheHistory() throws Exception {
        MainPhoneFragmentActivity main = connectAndLogIn();
        // The cash sale is made first so the history has a ticket to reprint and resend.
        LMDocument sale = sellForCash(main);
        ReceiptPrinter printer = activePrinter();
        main.findViewById(R.id.drawer_menu_go_histo).performClick();
        PHistorique history = openNext(main, PHistorique.class);
        View row = historyRow(history, sale);

        row.findViewById(R.id.option_print_tickets).performClick();
        // Waits up to 10 s for one print job; the bytes are decoded as ISO-8859-1 and the printer
        // is closed before the mail part.
        assertTrue(printer.awaitJobs(1, 10000));
        String receipt = new String(printer.getJobs().get(0), "ISO-8859-1");
        printer.close();
        assertTrue(receipt, sale.getReference().startsWith("TIC-") && receipt.contains(sale.getReference()));

        row.findViewById(R.id.option_send_tickets).performClick();
        AlertDialog mail = dialog();
        mail.findViewById(R.id.envoyer_ticket).performClick();
        ((EditText) mail.findViewById(R.id.edit_mail)).setText("client@example.org");
        mail.findViewById(R.id.p_validate_mail).performClick();
        // The server records the till's event asynchronously, so the test polls up to 60 s until
        // resent finds it.
        waitFor(60000, () -> resent(sale) != null);
        assertEquals(Collections.singletonList("client@example.org"), resent(sale).get("mails_eticket"));
    }

    /** The parameters of the back office's email_caisse_vente event for the sale, once the till has sent it. */
    private Map<?, ?> resent(LMDocument sale) {
        for (Map<String, Object> event : server.getEvents()) {
            if ("email_caisse_vente".equals(event.get("nom_fonction")) && String.valueOf(sale.getKeyValue()).equals(String.valueOf(event.get("id_doc")))) {
                return event;
            }
        }
        return null;
    }
}
