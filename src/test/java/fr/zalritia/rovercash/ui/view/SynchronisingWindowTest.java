package fr.zalritia.rovercash.ui.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.rovercash.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SynchronisingWindowTest {

    @Test
    public void progressBarsFollowTheSyncedCounts() {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SynchronisingWindow window = new SynchronisingWindow(activity);
        window.initMaxes(4, 10, 1200, 3, 0);
        window.show();
        // as PLauncher passes the counts: in the order of initMaxes
        window.updateProgression(2, 5, 150, 3, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.sync_categ_articles)).getProgress());
        assertEquals(50, ((ProgressBar) dialog.findViewById(R.id.sync_marques)).getProgress());
        // more articles than the bar has steps
        assertEquals(12, ((ProgressBar) dialog.findViewById(R.id.sync_articles)).getProgress());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.sync_categ_client)).getProgress());

        window.close();
        assertFalse(dialog.isShowing());
    }
}
