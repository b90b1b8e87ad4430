package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import backoffice.BackOfficeServer;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.TextToast;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * First connection of the tablet to a back office (A5): the configuration popup takes the local
 * back office's URL and activation code, the till syncs and opens the seller login (A8), which
 * refuses a wrong password and lets the seller in with the right one. The home's drawer opens the
 * back office in the browser (K9) and logs out (A9); from the sixth connection the home asks for a
 * rating (K10).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = TextToast.class)
public class TabletConfigAndLoginTest {

    private BackOfficeServer backOffice;

    @Before
    public void startTheBackOffice() throws Exception {
        backOffice = new BackOfficeServer("ACT-4321", new File("stubs/backoffice/boutique.json"), new File("target/backoffice-logs"));
        backOffice.start(0);
    }

    @After
    public void stopTheBackOffice() throws Exception {
        TabletRun.end();
        backOffice.stop();
    }

    @Test
    public void connectsToTheBackOfficeLogsTheSellerInAndOut() throws Exception {
        Login login = TabletRun.connect(backOffice, "ACT-4321");
        assertTrue(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile);

        TabletRun.logIn(login, "0000");
        for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(Accueil.class.getName(), started.getComponent().getClassName());
        }
        assertEquals(login.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());

        TabletRun.logIn(login, "1234");
        Accueil home = TabletRun.waitFor(login, Accueil.class);

        // K9: the drawer opens the back office in the browser
        home.findViewById(R.id.button_menu).performClick();
        home.findViewById(R.id.menu_back_office).performClick();
        Intent browser = TabletRun.nextIntent(home);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(backOffice.getBaseUrl(), browser.getDataString());

        // A9: logging out leaves the login as the only screen; K10: from the sixth connection on,
        // the home asks for a rating, and "never" stops the prompt
        Dialog rate = null;
        for (int connection = 2; connection <= 6; connection++) {
            home.findViewById(R.id.button_menu).performClick();
            home.findViewById(R.id.menu_deco).performClick();
            Intent out = TabletRun.nextIntent(home);
            assertEquals(Login.class.getName(), out.getComponent().getClassName());
            assertTrue((out.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            login = TabletRun.chooseSeller(TabletRun.open(Login.class, out));
            TabletRun.logIn(login, "1234");
            home = TabletRun.waitFor(login, Accueil.class);
            rate = ratePrompt(home);
            assertEquals(connection == 6, rate != null);
        }
        ((RadioGroup) rate.findViewById(R.id.selectable_container)).getChildAt(2).performClick();
        rate.findViewById(R.id.button).performClick();
        assertEquals("null", new MappingManager().getVariableValue(RoverCashConfig.Variables.RATE_APP_STATE));
    }

    private static Dialog ratePrompt(Accueil home) {
        Dialog rate = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(R.id.message);
            if (shown.isShowing() && message != null && home.getString(R.string.suggest_rate_app).equals(message.getText().toString())) {
                rate = shown;
            }
        }
        return rate;
    }
}
