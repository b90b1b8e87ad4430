package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.File;
import java.util.Collections;
import java.util.Map;

import backoffice.BackOfficeServer;
import printer.ReceiptPrinter;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.profile.LMBProfile;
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

/** Jobs A5, A8, A9, A12 and D2 on a phone: the first back office through ConfigInit, the seller's login and logout, the profile removed, a past ticket printed and mailed again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneBackOfficeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer server;

    @Before
    public void startServer() throws Exception {
        server = new BackOfficeServer("PHONE-2026", new File("stubs/backoffice/boutique.json"), folder.newFolder("logs"));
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
        waitFor(() -> sellers.getAdapter() != null && sellers.getAdapter().getCount() > 1);
        sellers.setSelection(1);
        idle();
        ((EditText) login.findViewById(R.id.password)).setText("1234");
        login.findViewById(R.id.connect).performClick();
        idle();
        return openNext(login, MainPhoneFragmentActivity.class);
    }

    private PLogin connect() {
        Activity first = Robolectric.buildActivity(RoverCashFirstActivity.class).setup().get();
        PLauncher launcher = openNext(first, PLauncher.class);
        PTestRoverCashLite offer = openNext(launcher, PTestRoverCashLite.class);
        offer.findViewById(R.id.p_cross).performClick();
        RoverCashFirstStartActivity firstStart = openNext(offer, RoverCashFirstStartActivity.class);
        firstStart.findViewById(R.id.lmb_mode).performClick();
        PLauncher configLauncher = openNext(firstStart, PLauncher.class);

        Intent configIntent = next(configLauncher, ConfigInit.class);
        ConfigInit config = open(ConfigInit.class, configIntent);
        ((EditText) config.findViewById(R.id.config_init_url)).setText(server.getBaseUrl());
        ((EditText) config.findViewById(R.id.config_init_code)).setText("PHONE-2026");
        config.findViewById(R.id.validate).performClick();
        assertEquals(ConfigInit.CONFIG_DONE, shadowOf(config).getResultCode());
        shadowOf(configLauncher).receiveResult(configIntent, ConfigInit.CONFIG_DONE, shadowOf(config).getResultIntent());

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
        assertNull(RoverCashConfig.Login.autologin(again));
    }

    @Test
    public void theProfileIsRemovedFromTheApplicationsScreen() {
        MainPhoneFragmentActivity main = connectAndLogIn();
        main.findViewById(R.id.drawer_menu_go_config).performClick();
        PhoneConfigurationMenu menu = openNext(main, PhoneConfigurationMenu.class);
        menu.findViewById(R.id.p_app).performClick();
        PhoneConfigApp apps = openNext(menu, PhoneConfigApp.class);
        LinearLayout profiles = apps.findViewById(R.id.app_line_contenair);
        assertEquals(1, profiles.getChildCount());

        profiles.getChildAt(0).findViewById(R.id.app_delete).performClick();
        dialog().findViewById(R.id.p_popup_yes).performClick();
        assertTrue(RoverCashConfig.Profiles.getAllProfiles(false).isEmpty());
        dialog().findViewById(R.id.p_validate).performClick();
        Intent restart = shadowOf(apps).getNextStartedActivity();
        assertEquals(RoverCashFirstActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void aPastTicketIsPrintedAgainAndSentByMailFromTheHistory() throws Exception {
        MainPhoneFragmentActivity main = connectAndLogIn();
        LMDocument sale = sellForCash(main);
        ReceiptPrinter printer = activePrinter();
        main.findViewById(R.id.drawer_menu_go_histo).performClick();
        PHistorique history = openNext(main, PHistorique.class);
        View row = historyRow(history, sale);

        row.findViewById(R.id.option_print_tickets).performClick();
        assertTrue(printer.awaitJobs(1, 10000));
        String receipt = new String(printer.getJobs().get(0), "ISO-8859-1");
        printer.close();
        assertTrue(receipt, sale.getReference().startsWith("TIC-") && receipt.contains(sale.getReference()));

        row.findViewById(R.id.option_send_tickets).performClick();
        AlertDialog mail = dialog();
        mail.findViewById(R.id.envoyer_ticket).performClick();
        ((EditText) mail.findViewById(R.id.edit_mail)).setText("client@example.org");
        mail.findViewById(R.id.p_validate_mail).performClick();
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
