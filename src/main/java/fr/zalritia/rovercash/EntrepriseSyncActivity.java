/*
 * Drives first-time company setup and the initial data synchronisation on the landscape screen,
 * then opens Launch. onCreate opens EntrepriseAdd for a result. On CONFIG_DONE, the returned URL
 * and activation code start an LMBConfigInitTask on the shared RoverCash executor, with this
 * activity as its progress listener. The callbacks move a 0–100 bar from 0 through 10 and 25 to 25
 * plus the synced share, and read the running counts from the LMBSynchronisator singleton. A
 * configuration failure lets the user re-enter the company details, which restarts the same cycle,
 * or give up with SYNC_NOT_DONE.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.config.LMBConfigInitTask;
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

/**
 * Activité de synchronisation.
 * Attention, lance directement le Launch après la synchronisation.
 */
public class EntrepriseSyncActivity extends Activity implements LMBConfigInitTask.OnConfigurationProgressListener {

    /** Retour : Synchro réussie **/
    public static final int SYNC_DONE = 786;
    /** Retour : Synchro échouée ou annulée par l'utilisateur<br>*/
    public static final int SYNC_NOT_DONE = 463;
    /** Code de requête pour la redirection vers l'activité d'ajout d'entreprise **/
    private static final int CONFIG_REQUEST_CODE = 666;

    /**
     * Progress views of the sync layout. They stay null until initSyncViews looks them up, so any
     * callback that touches them must come after launchSync has run.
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
     * Nothing is synchronised here: the layout only shows the version, and the company form is
     * opened at once. The rest of the flow waits for its result in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entreprise_sync_activity);

        ((TextView) findViewById(R.id.version_name)).setText(CommonsCore.getResourceString(R.string.version) + " "
                + AndroidUtils.getAppVersionName(this));

        Intent intent = new Intent(this, EntrepriseAdd.class);
        startActivityForResult(intent, CONFIG_REQUEST_CODE);
    }

    /**
     * Only answers to CONFIG_REQUEST_CODE are handled. CONFIG_DONE passes the URL and activation
     * code from the returned intent to the configuration task, so the form must return an intent
     * with that code. Any other code, including the user leaving the form, ends this activity with
     * SYNC_NOT_DONE and the original intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONFIG_REQUEST_CODE) {
            if (resultCode == EntrepriseAdd.CONFIG_DONE) {
                launchConfigTask(data.getStringExtra(EntrepriseAdd.CONFIG_URL), data.getStringExtra(EntrepriseAdd.CONFIG_CODE));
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
        // The activity is passed as the context and as the OnConfigurationProgressListener, so the
        // task reports its progress through the callbacks below.
        LMBConfigInitTask configInitTask = new LMBConfigInitTask(EntrepriseSyncActivity.this, app_url, app_code_activation, EntrepriseSyncActivity.this);
        configInitTask.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * launchSync must run first because it is what looks up progressbar. The bar is then reset to
     * 0 out of 100, the scale the later steps (10, 25, then 25 plus the synced share) assume.
     */
    @Override
    public void onPreExecute() {
        launchSync();

        progressbar.setProgress(0);
        progressbar.setMax(100);
    }

    /**
     * First step of the bar, at 10. The extra info line is cleared so text left by an earlier
     * failed attempt does not linger.
     */
    @Override
    public void onLoadingDatabase() {
        ((TextView) findViewById(R.id.launch_info_supp)).setText("");
        progressbar.setProgress(10);
        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));
    }

    /**
     * Once the database is ready, the bar jumps to 25, the base that manageReceivedValues adds the
     * synchronisation share to.
     */
    @Override
    public void onDatabaseLoaded() {
        synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
        progressbar.setProgress(25);
    }

    /**
     * The totals passed here are not used. manageReceivedValues reads both the counts and the
     * maxima from the LMBSynchronisator singleton instead.
     */
    @Override
    public void manageSyncValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) { }

    @Override
    public void manageReceivedValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
        // Each line is rebuilt as "label : done / max" from the singleton's counters rather than
        // from the parameters. For example, 120 of 480 articles shows "… : 120 / 480".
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

        // The bar is 25 plus what getSyncProgress returns for a 0.75 weight, truncated to int. For
        // example, a returned 37.5 gives 62.
        progressbar.setProgress((int) (25 + LMBSynchronisator.getInstance().getSyncProgress(.75f)));
    }

    /**
     * All progress views are hidden before finishSync shows the launch message and schedules the
     * switch to Launch.
     */
    @Override
    public void onSyncFinished() {
        synchronising.setVisibility(View.GONE);
        categArticles.setVisibility(View.GONE);
        articles.setVisibility(View.GONE);
        brands.setVisibility(View.GONE);
        categClients.setVisibility(View.GONE);
        clients.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);

        finishSync();
    }

    /**
     * Both failure callbacks go through showError, which lets the user retry the company form or
     * abandon. This one uses the generic mandatory-configuration text; the overload below uses the
     * message supplied by the task.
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
        // Only one error popup is kept: an earlier one is dismissed before the new one replaces it
        // in showErrorPopup.
        if (showErrorPopup != null) {
            showErrorPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(EntrepriseSyncActivity.this, message, CommonsCore.getResourceString(R.string.config_mandatory_ok));
        // Closing the popup gives up: SYNC_NOT_DONE is returned with the original intent.
        popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                setResult(SYNC_NOT_DONE, getIntent());
                finish();
            }
        });
        // Validating reopens the company form under the same request code. Its result runs through
        // onActivityResult again and can start a fresh configuration task.
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                Intent intent = new Intent(EntrepriseSyncActivity.this, EntrepriseAdd.class);
                startActivityForResult(intent, CONFIG_REQUEST_CODE);
            }
        });
        popup.show();
        showErrorPopup = popup;
    }


    /**
     * Looks up the progress views, makes them visible and resets each counter line to "0 / ?",
     * since the maxima are unknown until the first received-value update.
     */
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

    /**
     * Replaces any earlier syncing popup with a new one, records the blocking sync mode in the
     * mapping store and prepares the progress views. onPreExecute depends on that last step.
     */
    private void launchSync() {
        if (launchSyncPopup != null) {
            launchSyncPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(EntrepriseSyncActivity.this, CommonsCore.getResourceString(R.string.app_is_syncing), "OK");
        popup.show();

        new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");

        initSyncViews();

        launchSyncPopup = popup;
    }

    /**
     * Treats the stored sync mode as finished when it is synchronised or
     * synchronising-not-blocking. The stored value acts as the regex pattern and the literal as
     * the input, so a plain value equal to one of the literals matches, while the blocking mode
     * set by launchSync does not.
     */
    private boolean checkSyncMayBeFinished() {
        String app_sync_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);
        return "app_sync_mode_synchronised".matches(app_sync_mode) || "app_sync_mode_synchronising_not_blocking".matches(app_sync_mode);
    }

    /**
     * Back is swallowed so the user cannot leave mid-synchronisation. The only exits are the
     * result paths and the switch to Launch.
     */
    @Override
    public void onBackPressed() {
        //Interdiction volontaire de revenir en arrière !
    }

    /**
     * Marks the image system as updated, then after 2000 ms opens Launch with
     * FLAG_ACTIVITY_CLEAR_TOP; this activity sets no result here. The no-argument Handler binds to
     * the calling thread's looper, so this must be called from a thread that has one, such as the
     * main thread.
     */
    private void finishSync() {
        ((TextView) findViewById(R.id.launch_info_supp)).setText(CommonsCore.getResourceString(R.string.init_launch));
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_IMAGE_SYSTEM_UPDATED, true);
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EntrepriseSyncActivity.this, Launch.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                EntrepriseSyncActivity.this.startActivity(intent);
            }
        };
        handler.postDelayed(runnable, 2000);
    }
}
