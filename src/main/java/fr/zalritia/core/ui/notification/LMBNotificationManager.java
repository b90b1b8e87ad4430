/*
 * Posts status-bar notifications that reopen the app when tapped, and composes the text of the
 * new-order notification. One shared instance is exposed through getInstance, while the
 * notification id counter is static. notifyNewCommande builds the title and body from string
 * resources, the order and an optional client, and passes them to notify. It then also posts a
 * short info message carrying the order reference.
 */
package fr.zalritia.core.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.document.LMBCommande;

@Deprecated
public class LMBNotificationManager {
    private static final LMBNotificationManager MANAGER = new LMBNotificationManager();

    public static LMBNotificationManager getInstance(){
        return MANAGER;
    }

    /**
     * Incremented after each post, so every notification gets a new id and none replaces an
     * earlier one still on screen.
     */
    private static int ID = 1;

    public void notify(Context ctx, String title, String description){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.ic_notif);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(description);
        // Android reads this pattern as alternating off and on durations in milliseconds, starting
        // with a wait.
        mBuilder.setVibrate(new long[] { 250, 250, 250, 250, 250, 250, 250 });
        // The blue light stays on for 500 ms and off for 2000 ms.
        mBuilder.setLights(Color.BLUE, 500, 2000);
        mBuilder.setAutoCancel(true);
        String packageName = ctx.getPackageName();
        Intent resultIntent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);

        // The TaskStackBuilder path is taken only from API 16, and below that no content intent is
        // attached.
        if(Build.VERSION.SDK_INT >= 16) {
            // Build the pending intent that opens the app when the notification is tapped
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(0, 0);
            mBuilder.setContentIntent(resultPendingIntent);
        }





        Notification notif = mBuilder.build();
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(ID++, notif);
    }




    /**
     * client may be null, in which case the title carries no name and the body uses the generic
     * wording. commande and its "montant_ttc" amount must be present, since both are dereferenced.
     */
    public void notifyNewCommande(Context ctx, LMBCommande commande, LMBClient client) {
        String title = CommonsCore.getResourceString(R.string.notify_new_cdc_title);
        String content;
        if(client != null){
            title+=" - "+client.getDataAsString("nom_complet");
            content = CommonsCore.getResourceString(R.string.notify_new_cdc_content_wfor) + " " +client.getDataAsString("nom_complet")+" "+CommonsCore.getResourceString(R.string.notify_new_cdc_content_end);
        }else{
            content = CommonsCore.getResourceString(R.string.notify_new_cdc_content)+" "+CommonsCore.getResourceString(R.string.notify_new_cdc_content_end);
        }
        // Appends the reference and the TTC amount, e.g. " (REF1 - 12.50 €)"; toPlainString keeps
        // the amount out of exponent notation.
        content+=" ("+commande.getLMBReference()+" - "+commande.getDataAsBigDecimal("montant_ttc").toPlainString()+" \u20ac)";
        notify(ctx, title, content);

        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.notify_new_cdc_title)+" : "+commande.getLMBReference());

    }
}
