package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import backoffice.BackOfficeServer;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.Screens;
import fr.zalritia.rovercash.TextToast;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
        Screens.stopApp();
        backOffice.stop();
    }

    @Test
    public void connectsToTheBackOfficeThenLogsTheSellerIn() throws Exception {
        Login login = Screens.connect(backOffice, "ACT-4321");
        assertTrue(RoverCashConfig.Profiles.getActiveProfile() instanceof LMBProfile);

        Screens.logIn(login, "0000");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.invalid_pwd), ShadowToast.getTextOfLatestToast());

        Screens.logIn(login, "1234");
        assertEquals(Accueil.class, Screens.next(login).getClass());
    }
}
