/*
 * Shows a non-cancellable dialog with five progress bars that report a synchronisation's progress
 * for article categories, brands, articles, client categories and clients. The caller builds the
 * window, calls initMaxes with the expected totals, then show(), then updateProgression for each
 * step, and finally close(). Each bar runs from 0 to 100 and receives a percentage computed from a
 * running count and its stored total. In phone screen mode, a separate layout is used and the
 * dialog is stretched to the display size.
 */
package fr.zalritia.rovercash.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.rovercash.R;

public class SynchronisingWindow {
    /**
     * Null until show() assigns it, so calling close() before show() throws a
     * NullPointerException.
     */
    private AlertDialog alertDialog;
    private Context    context;

    private ProgressBar barCategArticle;
    private ProgressBar barMarques;
    private ProgressBar barArticles;
    private ProgressBar barCategClient;
    private ProgressBar barClients;

    /**
     * Expected totals per category, set by initMaxes and used as the divisors in percent.
     */
    private int maxCategArticle;
    private int maxMarque;
    private int maxArticle;
    private int maxCategClient;
    private int maxClient;


    public SynchronisingWindow(Context context){this.context = context;}

    /**
     * Must run before updateProgression: the totals default to 0, which would show the raw counts.
     */
    public void initMaxes(int nbTotCategArticles, int nbTotMarques, int nbTotArticles, int nbTotCategClients, int nbTotClients) {
        this.maxCategArticle = nbTotCategArticles;
        this.maxMarque = nbTotMarques;
        this.maxArticle = nbTotArticles;
        this.maxCategClient = nbTotCategClients;
        this.maxClient = nbTotClients;
    }

    /**
     * Share of the total in percent, e.g. 2 of 4 gives 50 and 150 of 1200 gives 12. A total of 0
     * counts as 1 to avoid division by zero.
     */
    private static int percent(int done, int total) {
        // The 100L makes the multiplication use long arithmetic: 30,000,000 done times 100 is
        // 3,000,000,000, which is past the int limit of 2,147,483,647 and would wrap to a negative
        // value in int arithmetic.
        return (int) (100L * done / (total == 0 ? 1 : total));
    }

    /**
     * Same argument order as initMaxes. Requires show() to have been called, since the bars are
     * only assigned there.
     */
    public void updateProgression(int nbCategArticles, int nbBrands, int nbArticles, int nbCategClients, int nbClients) {
        barCategArticle.setProgress(percent(nbCategArticles, maxCategArticle));
        barMarques.setProgress(percent(nbBrands, maxMarque));
        barArticles.setProgress(percent(nbArticles, maxArticle));
        barCategClient.setProgress(percent(nbCategClients, maxCategClient));
        barClients.setProgress(percent(nbClients, maxClient));
    }

    public void show() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The screen mode is read again on every show(), and it picks both the layout and
            // whether the dialog is resized.
            String rovercash_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);
        LinearLayout custom_layout;
        // The mode string is used as a regular expression tested against the literal
        // "rovercash_phone". A plain value therefore selects the phone layout only when it is
        // exactly that text.
        if ("rovercash_phone".matches(rovercash_mode)) {
            custom_layout = (LinearLayout) inflater.inflate(R.layout.p_app_synchro_window, null, false);
        }else {
            custom_layout = (LinearLayout) inflater.inflate(R.layout.app_synchro_window, null, false);
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context, R.style.DialogTheme);
        WindowManager.LayoutParams lp;

        lp = new WindowManager.LayoutParams();

        // The dialog is created before its window attributes are read below, because getWindow()
        // is called on the created dialog.
        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(custom_layout, 0, 0, 0, 0);
        if ("rovercash_phone".matches(rovercash_mode)) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width, height;
            if (Build.VERSION.SDK_INT > 8) {
                width = wm.getDefaultDisplay().getWidth();
                height = wm.getDefaultDisplay().getHeight();
            }else {
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);
                width = size.x;
                height = size.y;
            }
            // Copying the current attributes keeps the dialog's other window settings, so only the
            // width and the height are overridden.
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            lp.width = width;
            lp.height = height + 10 ;
            alertDialog.getWindow().setAttributes(lp);
        }

        barCategArticle = (ProgressBar) custom_layout.findViewById(R.id.sync_categ_articles);
        barMarques = (ProgressBar) custom_layout.findViewById(R.id.sync_marques);
        barArticles = (ProgressBar) custom_layout.findViewById(R.id.sync_articles);
        barCategClient = (ProgressBar) custom_layout.findViewById(R.id.sync_categ_client);
        barClients = (ProgressBar) custom_layout.findViewById(R.id.sync_clients);
        // Every bar gets a maximum of 100 because updateProgression passes percentages, not raw
        // counts.
        barCategArticle.setProgress(0);
        barCategArticle.setMax(100);
        barMarques.setProgress(0);
        barMarques.setMax(100);
        barArticles.setProgress(0);
        barArticles.setMax(100);
        barCategClient.setProgress(0);
        barCategClient.setMax(100);
        barClients.setProgress(0);
        barClients.setMax(100);

        // The back key and touches outside the dialog cannot close it, so dismissing it is left to
        // close().
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public void close() {
        alertDialog.dismiss();
    }
}
