package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import backoffice.BackOfficeServer;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.Screens;
import fr.zalritia.rovercash.TextToast;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Login;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * First connection of the tablet to a back office (A5): the configuration popup takes the local
 * back office's URL and activation code, the till syncs and opens the seller login (A8), which
 * refuses a wrong password and lets the seller in with the right one.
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
    public void stopTheBackOffice() {
        backOffice.stop();
    }

    @Test
    public void connectsToTheBackOfficeThenLogsTheSellerIn() throws Exception {
        Activity screen = Screens.next(Screens.next(Screens.launch()));
        screen.findViewById(R.id.p_cross).performClick();
        screen = Screens.next(screen);
        screen.findViewById(R.id.lmb_mode).performClick();
        Activity launch = Screens.next(screen);

        ShadowActivity.IntentForResult request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            Screens.idle(50);
            request = shadowOf(launch).getNextStartedActivityForResult();
        }
        shadowOf(launch).getNextStartedActivity();
        PopUpConfig config = Screens.open(request.intent);
        ((EditText) config.findViewById(R.id.editUrl)).setText(backOffice.getBaseUrl());
        ((EditText) config.findViewById(R.id.editCode)).setText("ACT-4321");
        config.findViewById(R.id.valider).performClick();
        assertEquals(PopUpConfig.CONFIG_DONE, shadowOf(config).getResultCode());
        shadowOf(launch).receiveResult(request.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());

        Intent toLogin = null;
        for (int i = 0; i < 600 && toLogin == null; i++) {
            Screens.idle(50);
            toLogin = shadowOf(launch).getNextStartedActivity();
        }
        assertTrue(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile);
        Login login = Screens.open(toLogin);

        Spinner profiles = login.findViewById(R.id.profil);
        for (int i = 1; i < profiles.getCount(); i++) {
            if (profiles.getItemAtPosition(i) instanceof LMBProfile) {
                profiles.setSelection(i);
            }
        }
        Screens.idle(1000);
        Spinner sellers = login.findViewById(R.id.spinner1);
        sellers.setSelection(1);
        Screens.idle(200);

        EditText password = login.findViewById(R.id.userPassword);
        password.setText("0000");
        login.findViewById(R.id.buttonConnexion).performClick();
        Screens.idle(200);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());

        password.setText("1234");
        login.findViewById(R.id.buttonConnexion).performClick();
        assertEquals(Accueil.class, Screens.next(login).getClass());
    }
}
