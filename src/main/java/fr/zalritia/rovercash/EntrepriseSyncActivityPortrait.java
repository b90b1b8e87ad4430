/*
 * Runs the same company setup and first synchronisation for the portrait layout, but returns to
 * its caller instead of opening another screen. onCreate opens EntrepriseAddPortrait for a result.
 * On CONFIG_DONE with an intent, the URL and activation code start an LMBConfigInitTask on the
 * shared executor, with this activity as its progress listener. Progress appears in a
 * SynchronisingWindow, which gets its maxima from manageSyncValues, and in the layout's counter
 * lines and 0–100 bar, refreshed from the LMBSynchronisator singleton. Daemon callbacks also
 * refresh the display on the main thread and end the screen once the stored sync mode counts as
 * finished. syncIsFinished detaches from three message daemons, closes the window and returns
 * SYNC_DONE after two seconds.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBDaemonListener;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.edi.config.LMBConfigInitTask;
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.ui.view.SynchronisingWindow;

import java.util.List;

/**
 * Activité de synchronisation.
 * Rend SYNC_DONE à l'activité appelante une fois la synchronisation terminée.
 */
public class EntrepriseSyncActivityPortrait extends Activity implements LMBDaemonListener, LMBConfigInitTask.OnConfigurationProgressListener {

    /** Retour : Synchro réussie **/
    public static final int SYNC_DONE = 786;
    /** Retour : Synchro échouée ou annulée par l'utilisateur<br>*/
    public static final int SYNC_NOT_DONE = 463;
    /** Code de requête pour la redirection vers l'activité d'ajout d'entreprise **/
    private static final int CONFIG_REQUEST_CODE = 666;

    /**
     * Created in onPreExecute. onLoadingDatabase, manageSyncValues and syncIsFinished use it, so
     * they assume onPreExecute has already run.
     */
    private SynchronisingWindow window;

    /**
     * Counter lines and bar of the portrait layout, looked up in onPreExecute and null before
     * that.
     */
    private TextView synchronising;
    private TextView categClients;
    private TextView clients;
    private TextView categArticles;
    private TextView articles;
    private TextView brands;
    private ProgressBar progressbar;

    /** Le popup d'erreur actuellement affiché, si besoin **/
    private MessagePopup showErrorPopup = null;
    /** Le popup indiquant que la synchronisation est en cours **/
    private MessagePopup launchSyncPopup = null;

    /**
     * Only shows the version, then opens the portrait company form; the flow continues in
     * onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_activity_launcher);

        ((TextView) findViewById(R.id.version_name)).setText(CommonsCore.getResourceString(R.string.version) + " "
                + AndroidUtils.getAppVersionName(this));

        Intent intent = new Intent(this, EntrepriseAddPortrait.class);
        startActivityForResult(intent, CONFIG_REQUEST_CODE);
    }

    /**
     * A missing result intent is treated like a cancel: anything other than CONFIG_DONE with data
     * returns SYNC_NOT_DONE and finishes. Success starts the configuration task with the returned
     * URL and activation code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIG_REQUEST_CODE) {
            if (resultCode == EntrepriseAddPortrait.CONFIG_DONE && data != null) {
                launchConfigTask(data.getStringExtra(EntrepriseAddPortrait.CONFIG_URL), data.getStringExtra(EntrepriseAddPortrait.CONFIG_CODE));
            } else {
                setResult(SYNC_NOT_DONE, getIntent());
                finish();
            }
        }
    }

    /**
     * Lance la récupération de la configuration
     * @param app_url
     * @param app_code_activation
     */
    private void launchConfigTask(String app_url, String app_code_activation) {
        // The activity is both the context and the progress listener of the task.
        LMBConfigInitTask configInitTask = new LMBConfigInitTask(EntrepriseSyncActivityPortrait.this, app_url, app_code_activation, EntrepriseSyncActivityPortrait.this);
        configInitTask.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Unlike the landscape screen, this does not call launchSync. It builds the window and
     * prepares the views itself, with no syncing popup and no change to the stored sync mode.
     */
    @Override
    public void onPreExecute() {
        window = new SynchronisingWindow(this);

        synchronising = (TextView) findViewById(R.id.synchronising);
        categArticles = (TextView) findViewById(R.id.synchronising_categ_articles);
        articles = (TextView) findViewById(R.id.synchronising_articles);
        brands = (TextView) findViewById(R.id.synchronising_brands);
        categClients = (TextView) findViewById(R.id.synchronising_categ_clients);
        clients = (TextView) findViewById(R.id.synchronising_clients);
        progressbar = (ProgressBar) findViewById(R.id.synchronising_progressbar);

        // The bar scale is 0–100: 10 once loading starts, 25 once the database exists, then a base
        // plus the synced share.
        progressbar.setProgress(0);
        progressbar.setMax(100);

        synchronising.setVisibility(View.VISIBLE);
        categArticles.setVisibility(View.VISIBLE);
        articles.setVisibility(View.VISIBLE);
        brands.setVisibility(View.VISIBLE);
        categClients.setVisibility(View.VISIBLE);
        clients.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.VISIBLE);

        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : 0 / ?");
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : 0 / ?");
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : 0 / ?");
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : 0 / ?");
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : 0 / ?");
    }

    @Override
    public void onDatabaseLoaded() {
        synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
        progressbar.setProgress(25);
    }

    /**
     * The window appears only when database loading starts, not in onPreExecute.
     */
    @Override
    public void onLoadingDatabase() {
        window.show();
        ((TextView) findViewById(R.id.launch_info_supp)).setText("");
        progressbar.setProgress(10);
        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));
    }

    /**
     * Passes the totals to the window in its own argument order (article categories, brands,
     * articles, client categories, clients), which differs from this method's order. It then
     * refreshes with databaseCreated false, so the bar uses the 10 base, and the screen can
     * already end here if the stored mode counts as finished.
     */
    @Override
    public void manageSyncValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
        window.initMaxes(nbCategArticles,
                nbBrands,
                nbArticles,
                nbCategClients,
                nbClients);
        updateSyncState(false);
    }

    /**
     * Received counts are ignored here; updateSyncState redraws from the singleton instead.
     */
    @Override
    public void manageReceivedValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
    }

    /**
     * The configuration task reports the end of synchronisation here; the sync mode it leaves is
     * still blocking, so updateSyncState alone would never end this screen.
     */
    @Override
    public void onSyncFinished() {
        syncIsFinished();
    }

    /**
     * Both failure callbacks clear the info line and go through showError.
     */
    @Override
    public void onConfigurationFailed() {
        ((TextView) findViewById(R.id.launch_info_supp)).setText("");
        showError(CommonsCore.getResourceString(R.string.config_mandatory_title)
                + " : " + CommonsCore.getResourceString(R.string.config_mandatory_error));
    }

    @Override
    public void onConfigurationFailed(String extraLmbMessage) {
        ((TextView) findViewById(R.id.launch_info_supp)).setText("");
        showError(CommonsCore.getResourceString(R.string.config_mandatory_title)
                + " : " + extraLmbMessage);
    }

    /**
     * Affiche un popup pour une erreur donnée dans l'attente de son acquittement.
     * @param message
     */
    private void showError(String message) {
        // Keeps one error popup at a time by dismissing the earlier one.
        if (showErrorPopup != null) {
            showErrorPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(EntrepriseSyncActivityPortrait.this, message, CommonsCore.getResourceString(R.string.config_mandatory_ok));
        // Closing gives up with SYNC_NOT_DONE. Validating reopens the portrait form under
        // CONFIG_REQUEST_CODE, so onActivityResult can start a new attempt.
        popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                setResult(SYNC_NOT_DONE, getIntent());
                finish();
            }
        });
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                Intent intent = new Intent(EntrepriseSyncActivityPortrait.this, EntrepriseAddPortrait.class);
                startActivityForResult(intent, CONFIG_REQUEST_CODE);
            }
        });
        popup.show();
        showErrorPopup = popup;
    }


    private void initSyncViews() {
        synchronising = (TextView) findViewById(R.id.synchronising);
        categArticles = (TextView) findViewById(R.id.synchronising_categ_articles);
        articles = (TextView) findViewById(R.id.synchronising_articles);
        brands = (TextView) findViewById(R.id.synchronising_brands);
        categClients = (TextView) findViewById(R.id.synchronising_categ_clients);
        clients = (TextView) findViewById(R.id.synchronising_clients);
        progressbar = (ProgressBar) findViewById(R.id.synchronising_progressbar);

        synchronising.setVisibility(View.VISIBLE);
        categArticles.setVisibility(View.VISIBLE);
        articles.setVisibility(View.VISIBLE);
        brands.setVisibility(View.VISIBLE);
        categClients.setVisibility(View.VISIBLE);
        clients.setVisibility(View.VISIBLE);
        progressbar.setVisibility(View.VISIBLE);

        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : 0 / ?");
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : 0 / ?");
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : 0 / ?");
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : 0 / ?");
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : 0 / ?");
    }

    private void launchSync() {
        if (launchSyncPopup != null) {
            launchSyncPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(EntrepriseSyncActivityPortrait.this, CommonsCore.getResourceString(R.string.app_is_syncing), "OK");
        popup.show();
        launchSyncPopup = popup;

        new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");

        initSyncViews();
    }

    @Override
    public void onBackPressed() {
        //Interdiction volontaire de revenir en arrière !
    }

    /**************************
     ** L'état de synchronisation - Important pour les ecouteurs de synchro
     *************************/
    /**
     * Met à jour l'état de synchronisation affiché, sur le thread principal.
     */
    private synchronized void updateUISyncState() {
        // Whatever thread the daemon callback arrives on, the refresh is posted to the main looper
        // before any view is touched. It always uses the 25 base, because databaseCreated is
        // passed as true.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateSyncState(true);
            }
        };
        handler.post(runnable);
    }

    /**
     * Rebuilds each counter line as "label : done / max" from the LMBSynchronisator singleton,
     * sets the bar, then ends the screen if the stored mode counts as finished. The bar is the 25
     * or 10 base plus getSyncProgress(.75f), truncated; for example, base 10 and a returned 45.9
     * give 55.
     */
    private void updateSyncState(boolean databaseCreated) {
        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : "
                + LMBSynchronisator.getInstance().getNbCategArticles() + " / " + LMBSynchronisator.getInstance().getNbCategArticlesMax());
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : "
                + LMBSynchronisator.getInstance().getNbArticles() + " / " + LMBSynchronisator.getInstance().getNbArticlesMax());
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : "
                + LMBSynchronisator.getInstance().getNbBrands() + " / " + LMBSynchronisator.getInstance().getNbBrandsMax());
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : "
                + LMBSynchronisator.getInstance().getNbCategClient() + " / " + LMBSynchronisator.getInstance().getNbCategClientMax());
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : "
                + LMBSynchronisator.getInstance().getNbClient() + " / " + LMBSynchronisator.getInstance().getNbClientMax());

        progressbar.setProgress((int) ((databaseCreated?25:10) + LMBSynchronisator.getInstance().getSyncProgress(.75f)));


        // This runs after every refresh, so any daemon callback can end the screen once the mode
        // becomes synchronised or non-blocking.
        boolean syncMayBeFinished = checkSyncMayBeFinished();
        if(syncMayBeFinished) {
            syncIsFinished();
        }
    }

    /**
     * Detaches this listener from the get, handle and push message daemons so later daemon
     * callbacks no longer refresh the hidden views. It then hides the progress views, closes the
     * window and schedules the result.
     */
    private void syncIsFinished(){
        LMBDaemonManager.getService().getMessagesDaemon().unregisterDaemonListener(this);
        LMBDaemonManager.getService().handleMessagesDaemon().unregisterDaemonListener(this);
        LMBDaemonManager.getService().pushMessagesDaemon().unregisterDaemonListener(this);
        synchronising.setVisibility(View.GONE);
        categArticles.setVisibility(View.GONE);
        articles.setVisibility(View.GONE);
        brands.setVisibility(View.GONE);
        categClients.setVisibility(View.GONE);
        clients.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);

        window.close();

        finishSync();
    }
    /**
     * Indique si la synchronisation peut être considérée comme terminée
     * (synchronisée ou en mode non bloquant).
     */
    private boolean checkSyncMayBeFinished() {
        // The stored value acts as the regex pattern and the literal as the input, so a plain
        // value equal to either literal matches; the blocking mode does not.
        String app_sync_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);
        return "app_sync_mode_synchronised".matches(app_sync_mode) || "app_sync_mode_synchronising_not_blocking".matches(app_sync_mode);
    }

    /**************************
     ** Mise à jour de la vue en temps réel sur indication des démons
     *************************/
    @Override
    public void onMessagesHandled(LMBDaemon daemon, int messages, List<LMBMessageResult> messageResult) {
        // Results are handed to the singleton before the refresh is posted, so the new counts
        // appear in that update.
        LMBLog.i(getClass().getSimpleName(), messages + " messages processed by " + daemon.getName());
        LMBSynchronisator.getInstance().injectHandledMessages(messageResult);
        updateUISyncState();
    }

    @Override
    public void onMessagesHandled(LMBDaemon daemon, int messages) {
        // There are no results to inject, so only the counts already in the singleton are redrawn;
        // the finished-mode check still runs.
        LMBLog.i(getClass().getSimpleName(), messages + " messages processed by " + daemon.getName());
        updateUISyncState();
    }

    @Override
    public void onNothingToHandle(LMBDaemon daemon) {
        // Even an idle daemon triggers a refresh, so a change in the stored sync mode is noticed
        // without new messages.
        LMBLog.i(getClass().getSimpleName(), "no messages processed by " + daemon.getName());
        updateUISyncState();
    }

    /**
     * Shows the launch message, then after 2000 ms returns SYNC_DONE with the original intent and
     * finishes, leaving the next screen to the caller. The no-argument Handler uses the calling
     * thread's looper.
     */
    private void finishSync() {
        ((TextView) findViewById(R.id.launch_info_supp)).setText(CommonsCore.getResourceString(R.string.init_launch));
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                setResult(SYNC_DONE, getIntent());
                finish();
            }
        };
        handler.postDelayed(runnable, 2000);
    }
}
