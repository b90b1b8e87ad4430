package fr.zalritia.rovercash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.tablet.TabletRun;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start on a tablet, from the launcher screen (A2) through start-up (A3), the first-start
 * offer and mode choice (A4) to the demo's sale home (A7). Its output names each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class StartScreensTest {

    @Test
    public void startsOnTheTabletScreensUpToTheDemoHome() throws Exception {
        Activity home = TabletRun.startDemo();
        assertEquals(Accueil.class, home.getClass());
        assertEquals("rovercash_tablet", new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE));
        assertTrue(RoverCashConfig.Profiles.getActiveProfile().isSameAs(RoverCashProfile.DEMO_PROFILE));
    }
}
