/*
 * Connects a second back office from the configuration of a till already logged in to a first one,
 * then checks that the till keeps both profiles and makes the second one active. Two local servers
 * read the same shop file and differ by their activation codes. The path is: TabletRun logs in to
 * the first server, the drawer leads to the applications screen, the sync screen opens the add
 * form, and the test hands the form's result back to the sync screen itself. TabletRun.end in
 * teardown resets the process-wide state before the servers stop.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import backoffice.BackOfficeServer;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.EntrepriseAdd;
import fr.zalritia.rovercash.EntrepriseSyncActivity;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.TextToast;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationApp;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/**
 * Connecting a second back office from the tablet's configuration (A10): the drawer's
 * configuration, its applications screen, "connect", then the back office's URL and activation
 * code; the till syncs it and starts again with both profiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = TextToast.class)
public class TabletOtherBackOfficeTest {

    /**
     * Back office the till is set up with at first start, with activation code ACT-1.
     */
    private BackOfficeServer first;
    /**
     * Back office added from the configuration; its code ACT-2 is the one typed in the add form.
     */
    private BackOfficeServer second;

    @Before
    public void startTwoBackOffices() throws Exception {
        first = new BackOfficeServer("ACT-1", new File("stubs/backoffice/boutique.json"), new File("target/backoffice-logs"));
        first.start(0);
        second = new BackOfficeServer("ACT-2", new File("stubs/backoffice/boutique.json"), new File("target/backoffice-logs"));
        second.start(0);
    }

    @After
    public void stopThem() throws Exception {
        // Runs while both servers still answer, so the queued work it flushes and the syncs it
        // stops do not run against a closed server.
        TabletRun.end();
        first.stop();
        second.stop();
    }

    @Test
    public void connectsASecondBackOfficeFromTheConfiguration() throws Exception {
        // Leaves one LMB profile active and its first seller logged in with password 1234, so the
        // add below makes a second profile.
        Accueil home = TabletRun.backOfficeHome(first, "ACT-1");
        ConfigurationMenu menu = TabletRun.menu(home, R.id.menu_configuration, ConfigurationMenu.class);
        TabletRun.click(menu, R.id.conf_app);
        ConfigurationApp applications = TabletRun.next(menu, ConfigurationApp.class);
        TabletRun.click(applications, R.id.connect_app);
        EntrepriseSyncActivity sync = TabletRun.next(applications, EntrepriseSyncActivity.class);

        // The sync screen starts the add form by itself; nextIntent runs the looper until it has,
        // and the same intent is reused below to return the result.
        Intent toAdd = TabletRun.nextIntent(sync);
        EntrepriseAdd add = TabletRun.open(EntrepriseAdd.class, toAdd);
        ((EditText) add.findViewById(R.id.editUrl)).setText(second.getBaseUrl());
        ((EditText) add.findViewById(R.id.editCode)).setText("ACT-2");
        add.findViewById(R.id.valider).performClick();
        // CONFIG_DONE shows that the second server accepted the URL and the code ACT-2.
        assertEquals(EntrepriseAdd.CONFIG_DONE, shadowOf(add).getResultCode());
        // Activities built one by one do not pass results to each other here, so the form's result
        // code and intent are delivered to the sync screen by hand.
        shadowOf(sync).receiveResult(toAdd, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());

        // the sync starts Launch again; screens started alongside (a login) are passed over
        TabletRun.waitForIntent(sync, Launch.class);
        List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
        // One profile from first start plus the one added here gives 2.
        assertEquals(2, profiles.size());
        // The added profile is the active one, known by the second server's URL.
        assertEquals(second.getBaseUrl(), ((LMBProfile) RoverCashConfig.Profiles.getActiveProfile()).getAppUrl());
    }
}
