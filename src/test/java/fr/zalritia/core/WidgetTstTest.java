/*
 * Loads the demo database, makes the demo profile active and places the widget through the shadow
 * AppWidgetManager. It then compares the widget's number field with a direct count of the clients
 * table.
 */
package fr.zalritia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.datas.profile.RoverCashProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** M3: the home-screen widget shows the number of clients of the active profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetTstTest {

    @Test
    public void theWidgetCountsTheClients() {
        Application app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);

        // placing the widget sends APPWIDGET_UPDATE to the provider
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetTst.class, R.layout.widget_tst);

        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        // The count is taken on the same demo database and must be positive, so an empty table
        // cannot pass against a default of zero.
        long clients = DatabaseUtils.queryNumEntries(DemoDatabase.getInstance().getDatabase(), "clients");
        assertTrue(clients > 0);
        // The TextView is expected to show the count as plain decimal text.
        assertEquals(String.valueOf(clients), ((TextView) widget.findViewById(R.id.number)).getText().toString());
    }
}
