/*
 * Walks the configuration menu and the screens behind it: each menu entry, the applications screen
 * that switches or removes back-office profiles, the password-guarded reset, assistance sending
 * logs by mail, and about opening the browser. Profile state is read through
 * RoverCashConfig.Profiles before and after each action. assertRestarted is the shared check that
 * an action ended by launching the app's own launch activity again.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.AboutRCActivity;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationApp;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationGenerales;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationPrinter;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationTpe;
import fr.zalritia.rovercash.tablet.ui.activity.ConnecteurStateActivity;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** K1, K6-K8, A11-A13: the configuration menu, the applications screen, assistance, about, and the reset. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class ConfigurationTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    private static void assertRestarted(android.app.Activity screen) {
        // The shadow hands out started intents in turn, so this takes the next one, and a second
        // call would see a later intent.
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertNotNull("the app did not restart", restart);
        // Only the component is compared with the package's launch intent, so extras or flags on
        // the restart do not matter.
        assertEquals(screen.getPackageManager().getLaunchIntentForPackage(screen.getPackageName()).getComponent(), restart.getComponent());
    }

    /** K1: each entry of the menu opens its screen. */
    @Test
    public void eachEntryOfTheMenuOpensItsScreen() throws Exception {
        ConfigurationMenu menu = TabletRun.menu(TabletRun.startDemo(), R.id.menu_configuration, ConfigurationMenu.class);
        // The menu stays the current screen, so each entry is clicked on it and the screen it
        // starts is taken in turn.
        TabletRun.click(menu, R.id.conf_tpe);
        TabletRun.next(menu, ConfigurationTpe.class);
        TabletRun.click(menu, R.id.conf_pref);
        TabletRun.next(menu, ConfigurationGenerales.class);
        TabletRun.click(menu, R.id.conf_printing);
        TabletRun.next(menu, ConfigurationPrinter.class);
        TabletRun.click(menu, R.id.conf_app);
        TabletRun.next(menu, ConfigurationApp.class);
    }

    /** K6 and A11: the applications screen lists both connected back offices; the star makes the other one active. */
    @Test
    public void theStarSwitchesTheActiveApplication() throws Exception {
        Accueil accueil = TabletRun.startConnected();
        // A second profile is added so the applications list holds two rows.
        LMBProfile other = new LMBProfile("http://localhost:9", "CODE2", "login2", "pwd2", 8, false, UUID.randomUUID().toString());
        RoverCashConfig.Profiles.addProfile(other);
        ConfigurationMenu menu = TabletRun.menu(accueil, R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_app);
        ConfigurationApp apps = TabletRun.next(menu, ConfigurationApp.class);
        LinearLayout list = (LinearLayout) apps.findViewById(R.id.app_list);
        assertEquals(2, list.getChildCount());
        // The test cannot tell which row holds the inactive profile, so it clicks each star,
        // accepts any confirmation that shows, and stops once the added profile is active.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.app_star).performClick();
            // Runs pending main-thread work so that a confirmation is showing before it is looked
            // for.
            shadowOf(Looper.getMainLooper()).idle();
            // If no dialog is showing after a click, the row is passed over.
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                TabletRun.popupClick(R.id.buttonYes);
                if (RoverCashConfig.Profiles.getActiveProfile().isSameAs(other)) {
                    break;
                }
            }
        }
        assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(other));
        assertRestarted(apps);
    }

    /** A12: the box removes an application, and the app restarts without it. */
    @Test
    public void theBoxRemovesAnApplication() throws Exception {
        Accueil accueil = TabletRun.startConnected();
        RoverCashProfile active = RoverCashConfig.Profiles.getActiveProfile();
        ConfigurationMenu menu = TabletRun.menu(accueil, R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_app);
        ConfigurationApp apps = TabletRun.next(menu, ConfigurationApp.class);
        LinearLayout list = (LinearLayout) apps.findViewById(R.id.app_list);
        // Removes the first row's application; after the confirmation, a message must report the
        // removal.
        list.getChildAt(0).findViewById(R.id.app_box).performClick();
        TabletRun.popupClick(R.id.buttonYes);
        assertEquals(apps.getString(R.string.app_has_been_removed), TabletRun.popupMessage());
        // No profile left by getAllProfiles(false) may match the one that was active before the
        // removal.
        for (RoverCashProfile profile : RoverCashConfig.Profiles.getAllProfiles(false)) {
            assertFalse(profile.isSameAs(active));
        }
        // Closing the removal message comes before the restart is checked.
        TabletRun.popupClick(R.id.button);
        assertRestarted(apps);
    }

    /** A13: the reset asks the seller's password; a wrong one is refused, the right one clears everything and restarts. */
    @Test
    public void theResetAsksThePasswordThenClearsAndRestarts() throws Exception {
        ConfigurationMenu menu = TabletRun.menu(TabletRun.startConnected(), R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.reset_app);
        // The first popup is a confirmation; the password popup follows it.
        TabletRun.popupClick(R.id.buttonYes);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("0000");
        TabletRun.popupClick(R.id.button);
        assertEquals(menu.getString(R.string.invalid_pwd), TabletRun.popupMessage());
        // A refused password leaves the active profile in place.
        assertNotNull(RoverCashConfig.Profiles.getActiveProfile());

        TabletRun.click(menu, R.id.reset_app);
        TabletRun.popupClick(R.id.buttonYes);
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.input)).setText("1234");
        TabletRun.popupClick(R.id.button);
        // The accepted password clears the profiles, so none is active.
        assertNull(RoverCashConfig.Profiles.getActiveProfile());
        // Runs the main-thread tasks due within the next five seconds, after which the restart is
        // expected.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertRestarted(menu);
    }

    /** K7: assistance shows the connector's state and hands the logs to a mail app. */
    @Test
    public void assistanceSendsTheLogsByMail() throws Exception {
        ConfigurationMenu menu = TabletRun.menu(TabletRun.startConnected(), R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_app);
        ConfigurationApp apps = TabletRun.next(menu, ConfigurationApp.class);
        TabletRun.click(apps, R.id.assistance);
        ConnecteurStateActivity state = TabletRun.next(apps, ConnecteurStateActivity.class);
        TabletRun.settle();
        TabletRun.click(state, R.id.send_logs);
        TabletRun.popupClick(R.id.buttonYes);
        // The logs go out through a chooser; the actual mail intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(state).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The mail uses ACTION_SEND_MULTIPLE, the action for sending several attached items.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** K8: about, from the drawer, opens the product's site in the browser. */
    @Test
    public void aboutOpensTheProductSite() throws Exception {
        Accueil accueil = TabletRun.startDemo();
        // About is in the drawer, so the menu button is clicked first.
        TabletRun.click(accueil, R.id.button_menu);
        TabletRun.click(accueil, R.id.about_rc);
        AboutRCActivity about = TabletRun.next(accueil, AboutRCActivity.class);
        TabletRun.click(about, R.id.go_to_rc);
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + about.getString(R.string.site_rc), browser.getDataString());
    }
}
