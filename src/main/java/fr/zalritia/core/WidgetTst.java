package fr.zalritia.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMClient;

/**
 * Implementation of App Widget functionality.
 */
@Deprecated
public class WidgetTst extends AppWidgetProvider {

    /**
     * The client count is queried once and shown on every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        long nbClients = LMBQueryExecutor.getCountOf(new LMClient());

        // Perform this loop procedure for each App Widget that belongs to this provider
        ComponentName thisWidget = new ComponentName(context, WidgetTst.class);

        // All widget ids of this provider are fetched rather than using appWidgetIds, so every
        // instance is refreshed even when the system asked for only some.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : allWidgetIds) {

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_tst);
            LMBLog.d("WidgetTst", String.valueOf(nbClients));
            // The count is shown as a plain decimal string, for example 42 gives "42".
            views.setTextViewText(R.id.number, String.valueOf(nbClients));

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
