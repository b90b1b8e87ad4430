/*
 * Drives the terminals configuration screen under Robolectric to add a Bluetooth payment terminal,
 * starting from a shadowed adapter that reports one bonded device. The add button opens a chain of
 * popups that the static helpers answer in order: the device, the terminal type, then two text
 * inputs for login and password. Each helper works on whichever alert dialog was shown last, so
 * the calls must follow the order in which the popups appear. The test then checks the stored
 * payment devices, the stored user variable and the single row drawn in the screen's list.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationTpe;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** K3: a Sylavex terminal paired over Bluetooth is added from the terminals screen with its login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class PaymentTerminalTest {

    /**
     * Teardown goes through TabletRun.end, as in the sibling test classes.
     */
    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    /** Checks the choice {@code label} of the radio popup shown last and validates it. */
    static void choose(String label) {
        // Only the latest alert dialog is searched, so this must be called right after the popup
        // it answers appears. Matching uses contains, so any button whose text includes the label
        // gets checked. If several match, the radio group keeps the last one checked. If none
        // matches, nothing is checked and the button is still clicked.
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup choices = (RadioGroup) popup.findViewById(R.id.selectable_container);
        for (int i = 0; i < choices.getChildCount(); i++) {
            RadioButton choice = (RadioButton) choices.getChildAt(i);
            if (choice.getText().toString().contains(label)) {
                choice.setChecked(true);
            }
        }
        TabletRun.popupClick(R.id.button);
    }

    /**
     * Fills the input field of the latest alert dialog and validates it with the same button id as
     * choose; the test calls it twice, for the login and then the password.
     */
    static void type(String text) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText(text);
        TabletRun.popupClick(R.id.button);
    }

    @Test
    public void aPairedSylavexTerminalIsAddedWithItsLogin() throws Exception {
        // The saved payment device must carry this MAC address at the end of the test.
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Terminal comptoir");
        // With this as the adapter's only bonded device, the device popup's entry carries the name
        // that choose matches.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));

        ConfigurationMenu menu = TabletRun.menu(TabletRun.startDemo(), R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_tpe);
        ConfigurationTpe screen = TabletRun.next(menu, ConfigurationTpe.class);
        TabletRun.click(screen, R.id.config_add_tpe);
        // The popups are answered in the order they appear: the device by its Bluetooth name, the
        // type by the R.string.sylavex label, then the login and the password.
        choose("Terminal comptoir");
        choose(screen.getString(R.string.sylavex));
        type("caisse1");
        type("secret");

        // Exactly one device must be saved, with the paired address; the login is read back from
        // its stored variable, while the password is not checked.
        assertEquals(1, RoverCashConfig.TPV.getPaymentDevices().size());
        assertEquals("00:11:22:33:44:55", RoverCashConfig.TPV.getPaymentDevices().get(0).getMacAddress());
        assertEquals("caisse1", new MappingManager().getVariableValue(RoverCashConfig.Variables.SYLAVEX_USER).toString());
        // The screen's list must hold one row, labelled with the Bluetooth name.
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.liste_tpe);
        assertEquals(1, list.getChildCount());
        assertEquals("Terminal comptoir", ((TextView) list.getChildAt(0).findViewById(R.id.configuration_tpv_item_label)).getText().toString());
    }
}
