/*
 * Drives the settings screens that the main screen's drawer opens, in a demo started afresh by
 * startDemo on a small portrait phone layout. Each test reaches PhoneConfigurationMenu through
 * openMenu, then opens one screen at a time from that menu with openNext. It checks what each
 * screen does: values stored as variables and read back through MappingManager, the printer and
 * terminal lists kept by RoverCashConfig, or the activity the screen starts. The terminal list can
 * keep entries from earlier tests in the same JVM, so the terminal check empties it first.
 */
package fr.zalritia.rovercash.smartphone;

import static fr.zalritia.rovercash.smartphone.PhoneScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.rovercash.EntrepriseSyncActivityPortrait;
import fr.zalritia.rovercash.RoverCashFirstActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.AboutRC;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigApp;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigPref;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigPrinters;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigTpe;
import fr.zalritia.rovercash.smartphone.ui.activity.configuration.PhoneConfigurationMenu;

/** Jobs K1-K4, K6, K8, A10 and A13 on a phone: the settings that the drawer opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port")
public class PhoneSettingsTest {

    /**
     * Every test needs a fresh demo, and startDemo clears the holders and caches that earlier
     * tests may have left; the drawer's configuration entry then starts the menu, whose class
     * openNext checks before building it.
     */
    private static PhoneConfigurationMenu openMenu() {
        MainPhoneFragmentActivity main = startDemo();
        main.findViewById(R.id.drawer_menu_go_config).performClick();
        return openNext(main, PhoneConfigurationMenu.class);
    }

    /**
     * Only the started intent is checked, and no browser runs: its action must be ACTION_VIEW and
     * its data the site string resource with the http scheme in front.
     */
    @Test
    public void aboutOpensTheProductSite() {
        PhoneConfigurationMenu menu = openMenu();
        menu.findViewById(R.id.about_rc).performClick();
        AboutRC about = openNext(menu, AboutRC.class);
        about.findViewById(R.id.go_to_rc).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://" + CommonsCore.getResourceString(R.string.site_rc), site.getDataString());
    }

    @Test
    public void preferencesPrintersAndTerminalsAreSaved() {
        PhoneConfigurationMenu menu = openMenu();

        menu.findViewById(R.id.p_pref).performClick();
        PhoneConfigPref pref = openNext(menu, PhoneConfigPref.class);
        // The ticket setting is read before the click, so the test holds whatever value the demo
        // starts with: one click must store its negation, for example false becomes true.
        boolean ticket = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
        pref.findViewById(R.id.configuration_preferences_ticket).performClick();
        assertEquals(!ticket, new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE));

        // Each openNext takes one started intent from the menu, so the intent for the preferences
        // screen, already taken above, leaves this one for the printers screen.
        menu.findViewById(R.id.p_printer).performClick();
        PhoneConfigPrinters printers = openNext(menu, PhoneConfigPrinters.class);
        printers.findViewById(R.id.p_cross).performClick();
        // The cross opens a dialog to choose the kind of printer; dialog() idles the looper first,
        // so the latest dialog after this click is the network printer form.
        dialog().findViewById(R.id.add_reseau).performClick();
        AlertDialog network = dialog();
        ((EditText) network.findViewById(R.id.network_printer_label)).setText("Comptoir");
        ((EditText) network.findViewById(R.id.network_printer_ipaddress)).setText("127.0.0.1");
        ((EditText) network.findViewById(R.id.network_printer_port)).setText("9100");
        ((EditText) network.findViewById(R.id.network_printer_queue)).setText("raw");
        network.findViewById(R.id.button).performClick();
        idle();
        // Both counts must be one: the stored device list shows the dialog's button saved the
        // printer, and the container's child count shows the screen redrew its list.
        assertEquals(1, RoverCashConfig.Printer.getPrinterDevices().size());
        assertEquals(1, ((LinearLayout) printers.findViewById(R.id.printer_container)).getChildCount());

        // a phone with no terminal yet (an earlier test in this JVM may have stored one)
        for (PaymentDevice stored : RoverCashConfig.TPV.getPaymentDevices()) {
            RoverCashConfig.TPV.removePaymentDevice(stored);
        }
        // The device is put on the shadow adapter's bonded set before the terminals screen opens,
        // so the pairing dialog can offer it as its first radio button.
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance("00:14:07:0A:0B:14");
        shadowOf(terminal).setName("iCMP-1");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(terminal));
        menu.findViewById(R.id.p_tpe).performClick();
        PhoneConfigTpe tpe = openNext(menu, PhoneConfigTpe.class);
        tpe.findViewById(R.id.p_cross).performClick();
        AlertDialog pairing = dialog();
        RadioGroup devices = pairing.findViewById(R.id.device_container);
        devices.check(devices.getChildAt(0).getId());
        pairing.findViewById(R.id.validate).performClick();
        // Once the device is chosen, the next dialog asks for the terminal type; the sylavex
        // choice then asks for a login and a password in two popups that use the same edit and
        // validate ids.
        dialog().findViewById(R.id.sylavex).performClick();
        AlertDialog login = dialog();
        ((EditText) login.findViewById(R.id.p_popup_edit)).setText("boutique");
        login.findViewById(R.id.p_popup_validate).performClick();
        AlertDialog password = dialog();
        ((EditText) password.findViewById(R.id.p_popup_edit)).setText("secret");
        password.findViewById(R.id.p_popup_validate).performClick();
        idle();
        // The first stored device is the one just added only because the loop above emptied the
        // list; the login is checked as a stored variable and the screen must now show its
        // terminal scroll view.
        assertTrue(RoverCashConfig.TPV.getPaymentDevices().get(0) instanceof SylavexDevice);
        assertEquals("boutique", new MappingManager().getVariableValue(RoverCashConfig.Variables.SYLAVEX_USER));
        assertEquals(View.VISIBLE, tpe.findViewById(R.id.p_tpv_scroll_view).getVisibility());
    }

    @Test
    public void theApplicationsScreenConnectsAnotherBackOfficeAndResetsTheApp() {
        PhoneConfigurationMenu menu = openMenu();
        menu.findViewById(R.id.p_app).performClick();
        PhoneConfigApp apps = openNext(menu, PhoneConfigApp.class);

        // Connecting another back office is confirmed in a yes/no popup and must start
        // EntrepriseSyncActivityPortrait; next takes that intent, so the one read after the reset
        // is the restart.
        apps.findViewById(R.id.p_connect_app_block).performClick();
        dialog().findViewById(R.id.p_popup_yes).performClick();
        next(apps, EntrepriseSyncActivityPortrait.class);

        // The demo has no current seller, so the reset asks for no password.
        apps.findViewById(R.id.restart_app).performClick();
        dialog().findViewById(R.id.p_popup_yes).performClick();
        // The reset flag is stored as soon as the reset is confirmed, but the restart intent
        // arrives later, so the looper runs until one is queued; peek leaves it in place for
        // getNextStartedActivity.
        assertTrue(new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_HAS_BEEN_RESETED));
        waitFor(() -> shadowOf(apps).peekNextStartedActivity() != null);
        Intent restart = shadowOf(apps).getNextStartedActivity();
        assertEquals(RoverCashFirstActivity.class.getName(), restart.getComponent().getClassName());
    }
}
