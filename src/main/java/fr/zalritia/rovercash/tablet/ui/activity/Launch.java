/*
 * Startup screen that decides where the app goes after launch, based on the stored profiles, the
 * license and the intent extras. onCreate creates the demo database and stops the EDI service. If
 * profiles exist, it loads their databases asynchronously, restarts EDI and calls launchMain.
 * Otherwise it opens a test screen, a configuration popup, the demo profile or a first-start
 * activity, and their results come back through onActivityResult. A server configuration runs
 * LMBConfigInitTask, whose listener callbacks below drive the progress views; a Lite configuration
 * builds a local profile. Both end in launchMain, which waits two seconds and opens Login or
 * Accueil.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.profile.LiteProfile;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.config.LMBConfigInitTask;
import fr.zalritia.core.edi.config.LMBLoginConnexionTask;
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PTestRoverCashLite;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpConfig;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpLiteConfig;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Launch extends Activity implements LMBConfigInitTask.OnConfigurationProgressListener {

    /**
     * Request code for both PopUpConfig and PopUpLiteConfig. onActivityResult tells the two apart
     * by the result code returned, not by which popup was started.
     */
    private static final int CONFIG_REQUEST_CODE = 666;

    /**
     * Set to this activity in onCreate; the delayed runnable in launchMain uses it to start Login.
     */
    private Context context;

    /** Progress **/
    private TextView synchronising;
    /**
     * These sync text views are bound only in initSyncViews, which runs from launchSync in
     * onPreExecute. The progress callbacks that write to them need onPreExecute to have run first.
     */
    private TextView categArticles;
    private TextView articles;
    private TextView brands;
    private TextView categClients;
    private TextView clients;
    private ProgressBar progressbar;
    /**
     * Sum of the five totals reported to manageSyncValues, e.g. 2 + 10 + 3 + 4 + 100 = 119.
     */
    private int tot;

    /**
     * Every callback here has an empty body, so login connection events trigger no reaction on
     * this screen.
     */
    private LMBLoginConnexionTask.OnLoginConnectionListener connectionListener = new LMBLoginConnexionTask.OnLoginConnectionListener() {
        @Override
        public void onLoginConnexionPreExecute() {}

        @Override
        public void onInvalidIdentifiants() {}

        @Override
        public void onConnexionFailed() {}

        @Override
        public void onConfigInitTaskStarting() {}
    };

    /**
     * Each field keeps the last popup of its kind, so showing a new one first dismisses the
     * previous one instead of stacking them.
     */
    private MessagePopup showErrorPopup = null;
    private MessagePopup launchSyncPopup = null;
    private MessagePopup showConfigMandatoryPopup = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Stored before any other step so later callbacks and runnables can start activities from
        // it.
        context = this;

        ((TextView)findViewById(R.id.version_name)).setText(CommonsCore.getResourceString(R.string.version) + " " + AndroidUtils.getAppVersionName(context));
        /**LMBLog**/
        if(RoverCashConfig.isDevModeActivatedInDebugFile()){
            LMBLog.i(Launch.class.getSimpleName(), "Warning : dev mode is activated");
        }
        else LMBLog.d(Launch.class.getSimpleName(), "Dev mode not activated");

        // The demo database is created on every launch, before the profile check, using this
        // activity as its context.
        DemoDatabase.setLMBContext(this);
        DemoDatabase.create();

        List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(false);
        // EDI is stopped before the databases are initialized; each initAsync callback below
        // restarts it once the databases exist.
        LMBDaemonManager.getService().stopEDI();
        // Configuration counts as done as soon as at least one profile is stored.
        boolean config_done = !profiles.isEmpty();
        if (config_done) {
            /** On charge la base de données locale si la config a déjà été faite **/
            LMBDatabase.getInstance().initAsync(this, profiles, new LMBDatabase.OnDatabasesCreatedListener() {
                @Override
                public void onDatabasesCreated() {
                    LMBDaemonManager.getService().restartEDI();
                    launchMain();
                }
            });
        } else {
            // With no profile, the standard license branch reads the launch intent's extras to
            // choose a path, while any other license goes to the first-start activity.
            if(RoverCashLicense.getCurrentLicense().isRoverCashStd()){
                Intent intent = getIntent();
                // The default is TRUE, so a launch without this extra opens PTestRoverCashLite.
                // Launch itself is not finished on that path.
                boolean isTestLite = intent.getBooleanExtra("isTestLite", Boolean.TRUE);
                if(isTestLite) {
                    intent = new Intent(this, PTestRoverCashLite.class);
                    startActivity(intent);
                } else {
                    // Missing mode defaults to 0. Only 318 opens PopUpConfig; any other value
                    // activates the demo profile and goes to the main flow.
                    int mode = intent.getIntExtra("mode", 0);
                    if (mode == 318) {
                        intent = new Intent(this, PopUpConfig.class);
                        startActivityForResult(intent, CONFIG_REQUEST_CODE);
                    } else {
                        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
                        launchMain();
                    }
                }
            }
            else{
                // The first-start activity opens after 1000 ms, and its result comes back under
                // request code 693.
                launchDemoActivity(1000);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CONFIG_REQUEST_CODE) {
            // A completed server configuration returns a URL and an activation code, which start
            // LMBConfigInitTask.
            if (resultCode == PopUpConfig.CONFIG_DONE) {
                launchConfigTask(data.getStringExtra(PopUpConfig.CONFIG_URL), data.getStringExtra(PopUpConfig.CONFIG_CODE));
            }
            else if(resultCode == PopUpLiteConfig.CONFIG_LITE_DONE){
                handleLiteProfileConfiguration(data);
            }
            else {
                // Any other result, such as the popup being cancelled, shows the popup saying
                // configuration is required.
                showConfigMandatory();
            }
        }
        else if(requestCode == 693){
            if(resultCode == 318){
                if(RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    Intent intent = new Intent(this, PopUpLiteConfig.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
                else {
                    Intent intent = new Intent(this, PopUpConfig.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
            } else if(resultCode == 692){
                RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
                launchMain();
            } else finish();
        }
        else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a Lite profile from the nine company strings returned by PopUpLiteConfig, then
     * registers and activates it. Once its databases are created, the callback stores the company
     * details as mapping variables and restarts EDI. It then saves the default admin seller and
     * default cash register, marks the app synchronised, starts the profile sync and moves on to
     * launchMain.
     */
    private void handleLiteProfileConfiguration(Intent data) {

        final String entreprise_name = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_NAME);
        final String entreprise_address = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_ADDRESS);
        final String entreprise_cp = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CP);
        final String entreprise_city = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CITY);
        final String entreprise_country = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_COUNTRY);
        final String entreprise_email = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_EMAIL);
        final String entreprise_phone = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_PHONE);
        final String entreprise_website = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_WEBSITE);
        final String entreprise_siret = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_SIRET);

        // A random UUID is the identifier, so each completed Lite configuration adds a distinct
        // profile, even when the company data is identical.
        final RoverCashProfile liteProfile = new LiteProfile(
                UUID.randomUUID().toString(),
                entreprise_name,
                entreprise_address,
                entreprise_cp,
                entreprise_city,
                entreprise_country,
                entreprise_email,
                entreprise_phone,
                entreprise_website,
                entreprise_siret,
                true);

        // The profile is added and activated before initAsync, so the profile list read for
        // initialization includes it.
        RoverCashConfig.Profiles.addProfile(liteProfile);
        RoverCashConfig.Profiles.setProfileActive(liteProfile);


        // Only the status label and progress bar are bound on this path; the five per-entity
        // counters are neither bound nor used here.
        synchronising = findViewById(R.id.synchronising);
        synchronising.setVisibility(View.VISIBLE);
        progressbar = findViewById(R.id.synchronising_progressbar);
        progressbar.setVisibility(View.VISIBLE);

        ((TextView)findViewById(R.id.launch_info_supp)).setText("");
        // A fixed two-step scale: 50 while the database loads and 100 once it exists.
        progressbar.setProgress(50);
        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));

        LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
            @Override
            public void onDatabasesCreated() {
                // Company details are written only after the databases are created, inside the
                // callback.
                final MappingManager mappingManager = new MappingManager();
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_NAME, entreprise_name);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS, entreprise_address);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_CP, entreprise_cp);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_CITY, entreprise_city);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY, entreprise_country);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_MAIL, entreprise_email);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_PHONE, entreprise_phone);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE, entreprise_website);
                mappingManager.setVariableValue(RoverCashConfig.Variables.COMPANY_SIRET, entreprise_siret);

                LMBDaemonManager.getService().restartEDI();

                synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
                progressbar.setProgress(100);

                // Copies of the built-in admin seller and default cash register are saved, so the
                // new Lite database holds one of each from the start.
                LMVendeur vendeur = new LMVendeur(LMBVendeur.ADMIN.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(vendeur);

                LMBCaisse caisse = new LMBCaisse(LMBCaisse.CAISSE_DEFAULT.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(caisse);

                // Sets the sync mode to synchronised; launchSync sets the blocking synchronising
                // mode instead.
                mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");

                liteProfile.startSync();
                CommonsCore.queueRoverCashLiteInfosMessage();

                launchMain();
                // launchMain only posts a delayed runnable, so hiding the bar here still happens
                // about two seconds before the next screen opens.
                progressbar.setVisibility(View.GONE);
            }
        });
    }


    /**
     * The Handler is created on the calling thread and runs the runnable after afterDelay ms: 1000
     * from onCreate, 100 after the configuration-required popup closes. The result comes back
     * under request code 693.
     */
    private void launchDemoActivity(long afterDelay){
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Launch.this, RoverCashFirstStartActivity.class);
                startActivityForResult(intent, 693);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        };
        handler.postDelayed(runnable, afterDelay);
    }

    /**
     * The empty body ignores the back button, so the user cannot leave the launch screen by
     * pressing back.
     */
    @Override
    public void onBackPressed() {
        //bloque le btn return à ce stade la
    }


    private void launchConfigTask(String app_url, String app_code_activation){
        // This activity is both the context and the progress listener, so the task's stages arrive
        // as the callbacks below. The task runs on the shared RoverCash executor.
        LMBConfigInitTask configInitTask = new LMBConfigInitTask( this, app_url, app_code_activation, this);
        configInitTask.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);

    }

//------------------------------------------------------------------------------------------------------------------------------Launch configuration
    @Override
    public void onPreExecute() {
        // launchSync must run first, because its initSyncViews call binds progressbar, which the
        // next two lines use. The bar then climbs 0, then 10 while loading, then 25 once loaded,
        // then 25 plus the scaled sync progress.
        launchSync();
        progressbar.setProgress(0);
        progressbar.setMax(100);
    }

    @Override
    public void onLoadingDatabase() {
        ((TextView)findViewById(R.id.launch_info_supp)).setText("");
        progressbar.setProgress(10);
        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));
    }

    @Override
    public void onDatabaseLoaded() {
        synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
        progressbar.setProgress(25);
    }

    @Override
    public void manageSyncValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
        // Passing false makes updateSyncState use 10 as the base instead of 25.
        updateSyncState(false);
        tot = nbCategClients + nbClients + nbBrands + nbCategArticles + nbArticles;
    }

    @Override
    public void manageReceivedValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
        // Each line shows the count received so far against the synchronisator's maximum, e.g. "…
        // : 40 / 100".
        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : " + nbCategArticles + " / " + LMBSynchronisator.getInstance().getNbCategArticlesMax());
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : " + nbArticles + " / " + LMBSynchronisator.getInstance().getNbArticlesMax());
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : " + nbBrands + " / " + LMBSynchronisator.getInstance().getNbBrandsMax());
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : " + nbCategClients + " / " + LMBSynchronisator.getInstance().getNbCategClientMax());
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : " + nbClients + " / " + LMBSynchronisator.getInstance().getNbClientMax());
        // The sync share is added to the 25 already reached and truncated by the int cast. For
        // example, if getSyncProgress(0.75f) returned 30.6, the bar would show 55.
        progressbar.setProgress((int)(25 + LMBSynchronisator.getInstance().getSyncProgress(0.75f)));
    }

    @Override
    public void onSyncFinished() {
        // All progress views are hidden before the delayed switch to the next screen.
        synchronising.setVisibility(View.GONE);
        categArticles.setVisibility(View.GONE);
        articles.setVisibility(View.GONE);
        brands.setVisibility(View.GONE);
        categClients.setVisibility(View.GONE);
        clients.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);
        launchMain();
    }

    @Override
    public void onConfigurationFailed() {
        ((TextView)findViewById(R.id.launch_info_supp)).setText("");
        // Uses the generic error text. The overload below shows the server-supplied message after
        // the same title instead.
        showError(CommonsCore.getResourceString(R.string.config_mandatory_title) + " : " + CommonsCore.getResourceString(R.string.config_mandatory_error));
    }

    @Override
    public void onConfigurationFailed(String extraLmbMessage) {
        ((TextView)findViewById(R.id.launch_info_supp)).setText("");
        showError(CommonsCore.getResourceString(R.string.config_mandatory_title) + " : " + extraLmbMessage);
    }

    //------------------------------------------------------------------------------------------------------------------

    private void showError(String message) {
        // Replaces any open error popup. Closing the new one finishes this activity, while
        // validating reopens PopUpConfig; its result comes back through onActivityResult under
        // CONFIG_REQUEST_CODE.
        if(showErrorPopup != null) {
            showErrorPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(this, message, CommonsCore.getResourceString(R.string.config_mandatory_ok));
        popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                // Always the server configuration popup here, whatever the license, unlike
                // showConfigMandatory.
                Intent intent = new Intent(Launch.this, PopUpConfig.class);
                startActivityForResult(intent,CONFIG_REQUEST_CODE);
            }
        });
        popup.show();
        showErrorPopup = popup;
    }

    /**
     * Binds and shows the status label, the five counters and the progress bar. The counters show
     * "0 / ?" until the first sync counts arrive.
     */
    private void initSyncViews(){
        synchronising = findViewById(R.id.synchronising);
        categArticles = findViewById(R.id.synchronising_categ_articles);
        articles = findViewById(R.id.synchronising_articles);
        brands = findViewById(R.id.synchronising_brands);
        categClients = findViewById(R.id.synchronising_categ_clients);
        clients = findViewById(R.id.synchronising_clients);
        progressbar = findViewById(R.id.synchronising_progressbar);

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
     * Shows an informational popup, switches the sync mode to blocking synchronising, then binds
     * the progress views. The popup stays open without blocking the progress updates behind it.
     */
    private void launchSync() {
        if(launchSyncPopup != null) {
            launchSyncPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(Launch.this, CommonsCore.getResourceString(R.string.app_is_syncing), "OK");
        popup.show();
        launchSyncPopup = popup;
        MappingManager mappingManager = new MappingManager();
        mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");
        initSyncViews();
    }

    /**
     * Reads the current and maximum counts straight from the synchronisator rather than from
     * callback arguments. The progress base is 25 once the database exists, otherwise 10.
     */
    private void updateSyncState(boolean databaseCreated){
        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : " + LMBSynchronisator.getInstance().getNbCategArticles() + " / " + LMBSynchronisator.getInstance().getNbCategArticlesMax());
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : " + LMBSynchronisator.getInstance().getNbArticles() + " / " + LMBSynchronisator.getInstance().getNbArticlesMax());
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : " + LMBSynchronisator.getInstance().getNbBrands() + " / " + LMBSynchronisator.getInstance().getNbBrandsMax());
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : " + LMBSynchronisator.getInstance().getNbCategClient() + " / " + LMBSynchronisator.getInstance().getNbCategClientMax());
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : " + LMBSynchronisator.getInstance().getNbClient() + " / " + LMBSynchronisator.getInstance().getNbClientMax());
        progressbar.setProgress((int)((databaseCreated ? 25 : 10) + LMBSynchronisator.getInstance().getSyncProgress(0.75f)));
    }

    /**
     * Shows the init message, then acts after 2000 ms. Without demo mode or a Lite license it
     * opens Login. Otherwise it loads the sellers and opens Accueil directly.
     */
    private void launchMain() {
        ((TextView)findViewById(R.id.launch_info_supp)).setText(CommonsCore.getResourceString(R.string.init_launch));
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                /** REDIRECTION VERS LA LOGINVIEW **/
                if (!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    Intent intent = new Intent(context, Login.class);
                    context.startActivity(intent);
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    finish();
                } else {
                    if(RoverCashLicense.getCurrentLicense().isRoverCashLite() && !RoverCashConfig.isDemoModeActivated()){
                        // A Lite license outside demo mode activates the first stored profile.
                        RoverCashConfig.Profiles.setProfileActive(RoverCashConfig.Profiles.getAllProfiles(false).get(0));
                    }

                    MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
                        @Override
                        public void onError() {
                            // An error and an empty result both go to callback with an empty list,
                            // so they share the admin fallback below.
                            callback(new ArrayList<LMVendeur>(0));
                        }

                        @Override
                        public void onNothingFound() {
                            callback(new ArrayList<LMVendeur>(0));
                        }

                        @Override
                        public void callback(List<LMVendeur> result) {
                            ListVendeursHolder.getInstance().setList(result);
                            //accès à la session sans passer par la login view
                            LMVendeur vendeur;
                            // With no sellers, the built-in admin is used and added to the result
                            // list. With, say, three sellers, the first one's key becomes the
                            // current id.
                            if(result.isEmpty()){
                                vendeur = LMBVendeur.ADMIN;
                                result.add(vendeur);
                            } else {
                                vendeur = result.get(0);
                            }

                            ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());

                            // Cached company and user data are invalidated just before Accueil
                            // opens.
                            EntrepriseCache.invalidateForAllProfiles();
                            UserCache.getCache().invalidate();

                            Intent intent = new Intent(Launch.this, Accueil.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                            finish();
                        }
                    }, LMVendeur.class);
                }
            }
        };
        handler.postDelayed(runnable, 2000);
    }

    /**
     * Replaces any open copy of this popup. Closing it returns to the first-start activity after
     * 100 ms, while validating opens the configuration popup that matches the license.
     */
    private void showConfigMandatory() {
        if(showConfigMandatoryPopup != null) {
            showConfigMandatoryPopup.dismiss();
        }
        MessagePopup popup = new MessagePopup(Launch.this, CommonsCore.getResourceString(R.string.config_mandatory_title) + " : " + CommonsCore.getResourceString(R.string.config_mandatory_content), CommonsCore.getResourceString(R.string.config_mandatory_ok));
        popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                launchDemoActivity(100);
            }
        });
        popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
                    Intent intent = new Intent(Launch.this, PopUpLiteConfig.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
                else{
                    Intent intent = new Intent(Launch.this, PopUpConfig.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
            }
        });
        popup.show();
        showConfigMandatoryPopup = popup;
    }
}
