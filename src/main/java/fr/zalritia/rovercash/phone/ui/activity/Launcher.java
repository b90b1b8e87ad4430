/*
 * Starts the phone app: it builds the demo database, then either opens the databases of the saved
 * profiles or, when there are none, opens a first-start screen whose result leads to demo mode,
 * full configuration or lite configuration. A configuration result creates a profile, runs an
 * asynchronous database init and then starts a sync or fills the lite company data. Progress is
 * shown on the launch screen's text views and progress bar. Each path ends in launchMain, which
 * after a delay opens the login screen or the main phone screen and finishes this activity. The
 * EDI daemon is stopped at start and restarted once the databases are ready.
 */
package fr.zalritia.rovercash.phone.ui.activity;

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
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpLiteConfig;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class Launcher extends Activity {

    /**
     * Request code for the configuration screens (ConfigInit or ConfigInitLite); their results are
     * handled in onActivityResult.
     */
    private static final int CONFIG_REQUEST_CODE = 666;

    /**
     * Sync counter views; they are only looked up in initSyncViews (synchronising is also looked
     * up in the lite path), so they are null until one of those runs.
     */
    private TextView synchronising, categArticles, articles, brands, categClients, clients;
    private ProgressBar progressbar;

    /**
     * Each popup field keeps the last popup of its kind so that a new one dismisses the old one
     * first, which prevents two identical dialogs from stacking.
     */
    private MessagePopup showErrorPopup = null;
    private MessagePopup launchSyncPopup = null;
    private MessagePopup showConfigMandatoryPopup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before launchMain or any sync view lookup, since these all use
        // findViewById on it.
        setContentView(R.layout.p_activity_launcher);

        //Affichage de la version
        TextView versionName = (TextView) findViewById(R.id.version_name);
        String version = CommonsCore.getResourceString(R.string.version) + " " + AndroidUtils.getAppVersionName(this);
        versionName.setText(version);

        if (RoverCashConfig.isDevModeActivatedInDebugFile()) LMBLog.i(Launcher.class.getSimpleName(), "Warning : dev mode is activated");
        else LMBLog.d(Launcher.class.getSimpleName(), "Dev mode not activated");

        // The demo database gets this activity as its context and is created on every launch,
        // before the profile databases are opened.
        DemoDatabase.setLMBContext(this);
        DemoDatabase.create();

        // The EDI daemon is stopped here and restarted only in the database-ready callbacks, so it
        // never runs against databases that are not open yet.
        LMBDaemonManager.getService().stopEDI();

        // With at least one saved profile, all of them are opened asynchronously; launchMain runs
        // only from the ready callback.
        if (!RoverCashConfig.Profiles.getAllProfiles(false).isEmpty()) {
            LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
                @Override
                public void onDatabasesCreated() {
                    LMBDaemonManager.getService().restartEDI();
                    launchMain();
                }
            });
        } else {
            // No profile saved: the first-start screen opens after a 1000 ms delay.
            launchDemoActivity(1000);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A CONFIG_DONE result without data skips the first branch, is then compared with
        // CONFIG_LITE_DONE, and otherwise shows the mandatory-configuration popup.
        if (requestCode == CONFIG_REQUEST_CODE) {
            if (resultCode == ConfigInit.CONFIG_DONE && data != null) {
                String app_url = data.getStringExtra(ConfigInit.CONFIG_URL);
                String app_code_activation = data.getStringExtra(ConfigInit.CONFIG_CODE);
                launchConfigTask(app_url, app_code_activation);
            } else if (resultCode == PopUpLiteConfig.CONFIG_LITE_DONE) {
                handleLiteProfileConfiguration(data);
            }
            else {
                showConfigMandatory();
            }
        }
        else if (requestCode == 693) {
            // Result 318 opens the configuration screen that matches the license (lite or full),
            // 692 activates the demo profile and continues, and any other result closes the
            // launcher.
            if (resultCode == 318) {
                if (RoverCashLicense.getCurrentLicense().isRoverCashLite()){
                    Intent intent = new Intent(Launcher.this, ConfigInitLite.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
                else {
                    Intent intent = new Intent(Launcher.this, ConfigInit.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
            }
            else if (resultCode == 692){
                RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
                launchMain();
            }
            else {
                finish();
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds and activates a lite profile from the company fields returned by the lite
     * configuration screen, opens the databases, writes the company variables and default records,
     * then continues to launchMain. data must be non-null here, since every field is read from it.
     */
    private void handleLiteProfileConfiguration(Intent data){
        //noinspection ConstantConditions
        final String entreprise_name = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_NAME);
        //noinspection ConstantConditions
        final String entreprise_address = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_ADDRESS);
        //noinspection ConstantConditions
        final String entreprise_cp = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CP);
        //noinspection ConstantConditions
        final String entreprise_city = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CITY);
        //noinspection ConstantConditions
        final String entreprise_country = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_COUNTRY);
        //noinspection ConstantConditions
        final String entreprise_email = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_EMAIL);
        //noinspection ConstantConditions
        final String entreprise_phone = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_PHONE);
        //noinspection ConstantConditions
        final String entreprise_website = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_WEBSITE);
        //noinspection ConstantConditions
        final String entreprise_siret = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_SIRET);

        // The profile key is a fresh random UUID, so repeating this configuration adds a new
        // profile each time instead of replacing one.
        final RoverCashProfile liteProfile = new LiteProfile(UUID.randomUUID().toString(),
                entreprise_name, entreprise_address, entreprise_cp, entreprise_city, entreprise_country,
                entreprise_email, entreprise_phone, entreprise_website, entreprise_siret, true);

        // The profile is added and made active before the database init below, so getAllProfiles
        // already includes it.
        RoverCashConfig.Profiles.addProfile(liteProfile);
        RoverCashConfig.Profiles.setProfileActive(liteProfile);

        // Only the synchronising label and the progress bar are looked up here; the per-category
        // counters stay unset on this path.
        synchronising = (TextView) findViewById(R.id.synchronising);
        synchronising.setVisibility(View.VISIBLE);
        progressbar = (ProgressBar) findViewById(R.id.synchronising_progressbar);
        progressbar.setVisibility(View.VISIBLE);

        TextView launch_info_supp = (TextView) findViewById(R.id.launch_info_supp);
        launch_info_supp.setText("");
        // Progress goes to 50 while the databases load and to 100 once they are ready.
        progressbar.setProgress(50);

        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));

        LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
            @Override
            public void onDatabasesCreated() {
                // The company variables are written only after the databases exist, since the
                // mapping store is assumed to live in them.
                MappingManager m = new MappingManager();
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_NAME, entreprise_name);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS, entreprise_address);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_CP, entreprise_cp);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_CITY, entreprise_city);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY, entreprise_country);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_MAIL, entreprise_email);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_PHONE, entreprise_phone);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE, entreprise_website);
                m.setVariableValue(RoverCashConfig.Variables.COMPANY_SIRET, entreprise_siret);

                LMBDaemonManager.getService().restartEDI();
                synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
                progressbar.setProgress(100);

                // A default seller and a default cash register are built from the ADMIN and
                // CAISSE_DEFAULT templates and saved into the active database, so the lite app has
                // one of each to start with.
                LMVendeur defaultVendeur = new LMVendeur(LMBVendeur.ADMIN.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(defaultVendeur);

                LMBCaisse defaultCaisse = new LMBCaisse(LMBCaisse.CAISSE_DEFAULT.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(defaultCaisse);

                // The sync mode is set straight to synchronised, because a lite profile does not
                // go through the blocking sync screen.
                m.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                liteProfile.startSync();

                CommonsCore.queueRoverCashLiteInfosMessage();

                launchMain();

                // launchMain only posts its work with a 2000 ms delay, so the bar is hidden right
                // away while the launch message stays visible.
                progressbar.setVisibility(View.GONE);
            }
        });
    }


    private void launchConfigTask(String app_url, String app_code_activation) {
    }

    //region Config task
    public void onPreExecute() {
        launchSync();
        progressbar.setProgress(0);
        progressbar.setMax(100);
    }

    /**
     * Creates a server profile from the checked credentials, adds it, reopens every profile
     * database, and starts the sync once they are ready. It relies on synchronising and
     * progressbar set by onPreExecute.
     */
    public void onConfigurationSuccess(final String url, final String login, final String password,
                                       final int idCanal,final String codeActivation, JSONObject preferences) {
        // The profile is added but not made active here; its key is a fresh random UUID.
        final RoverCashProfile newProfile = new LMBProfile(url, codeActivation , login, password, idCanal, true, UUID.randomUUID().toString());

        RoverCashConfig.Profiles.addProfile(newProfile);

        TextView launch_info_supp = (TextView) findViewById(R.id.launch_info_supp);
        launch_info_supp.setText("");
        // Progress is 10 during database loading and 25 after it, the same bases that
        // updateSyncState adds to.
        progressbar.setProgress(10);

        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));
        LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
            @Override
            public void onDatabasesCreated() {
                LMBDaemonManager.getService().restartEDI();
                synchronising.setText(CommonsCore.getResourceString(R.string.synchronising));
                progressbar.setProgress(25);
                initSync(newProfile, url, login, password, idCanal, codeActivation);
            }
        });
    }

    private void initSync(final RoverCashProfile newProfile, final String url, final String login, final String password,
                          final int idCanal, final String codeActivation){
        // Company and user caches are cleared before the new credentials are stored, so nothing
        // cached from a previous profile is reused.
        EntrepriseCache.invalidateForAllProfiles();
        UserCache.getCache().invalidate();

        MappingManager m = new MappingManager();

        m.setVariableValue(RoverCashConfig.Variables.APP_URL, url);
        m.setVariableValue(RoverCashConfig.Variables.APP_LOGIN, login);
        m.setVariableValue(RoverCashConfig.Variables.APP_PWD, password);
        // The channel id is stored as an int, unlike the other string variables.
        m.setVariableValue(RoverCashConfig.Variables.APP_ID_CANAL, idCanal);
        m.setVariableValue(RoverCashConfig.Variables.APP_CODE_ACTIVATION, codeActivation);

        newProfile.startSync();
    }

    /**
     * Shows an error with a single button. Closing it finishes the launcher, and validating it
     * always opens the full ConfigInit screen whatever the license.
     */
    private void showError(String s) {
        if (showErrorPopup != null) {
            showErrorPopup.dismiss();
        }

        MessagePopup mp = new MessagePopup(this, s, CommonsCore.getResourceString(R.string.config_mandatory_ok));
        mp.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        mp.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                Intent intent = new Intent(Launcher.this, ConfigInit.class);
                startActivityForResult(intent, CONFIG_REQUEST_CODE);
            }
        });
        mp.show();
        showErrorPopup = mp;
    }

    //region MAJ etats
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

        // Totals are unknown until the synchronisator reports them, so each counter starts as "0 /
        // ?".
        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : 0 / ?");
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : 0 / ?");
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : 0 / ?");
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : 0 / ?");
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : 0 / ?");
    }

    /**
     * Shows the "syncing" popup, marks the sync as blocking and reveals the counters. While the
     * mode stays blocking, checkSyncMayBeFinished returns false.
     */
    private void launchSync() {
        if (launchSyncPopup != null) {
            launchSyncPopup.dismiss();
        }

        MessagePopup mp = new MessagePopup(this, CommonsCore.getResourceString(R.string.app_is_syncing), "OK");
        mp.show();
        launchSyncPopup = mp;

        MappingManager m = new MappingManager();
        m.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");

        initSyncViews();
    }

    /**
     * Posts updateSyncState(true) to the main looper so that the views are only changed on the UI
     * thread, whatever thread calls this.
     */
    private synchronized void updateUISyncState() {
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
     * Refreshes each counter as done / max from the synchronisator. The progress bar is a base of
     * 25 when launch is true, otherwise 10, plus getSyncProgress(.75f) cast to int. For example, a
     * base of 25 and a sync progress of 37.5 give 62.
     */
    private void updateSyncState(boolean launch) {
        categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles) + " : " + LMBSynchronisator.getInstance().getNbCategArticles() + " / " + LMBSynchronisator.getInstance().getNbCategArticlesMax());
        articles.setText(CommonsCore.getResourceString(R.string.synced_articles) + " : " + LMBSynchronisator.getInstance().getNbArticles() + " / " + LMBSynchronisator.getInstance().getNbArticlesMax());
        brands.setText(CommonsCore.getResourceString(R.string.synced_brands) + " : " + LMBSynchronisator.getInstance().getNbBrands() + " / " + LMBSynchronisator.getInstance().getNbBrandsMax());
        categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients) + " : " + LMBSynchronisator.getInstance().getNbCategClient() + " / " + LMBSynchronisator.getInstance().getNbCategClientMax());
        clients.setText(CommonsCore.getResourceString(R.string.synced_clients) + " : " + LMBSynchronisator.getInstance().getNbClient() + " / " + LMBSynchronisator.getInstance().getNbClientMax());

        progressbar.setProgress((int) ((launch?25:10) + LMBSynchronisator.getInstance().getSyncProgress(.75f)));

        boolean finish = checkSyncMayBeFinished();
        if (finish) {
            // Once the mode says the sync is done or no longer blocking, the views are hidden and
            // the app moves on.
            syncIsFinished();
        }
    }

    private void syncIsFinished() {
        synchronising.setVisibility(View.GONE);
        categArticles.setVisibility(View.GONE);
        articles.setVisibility(View.GONE);
        brands.setVisibility(View.GONE);
        categClients.setVisibility(View.GONE);
        clients.setVisibility(View.GONE);
        progressbar.setVisibility(View.GONE);

        launchMain();
    }


    /**
     * Reads the sync mode from the mapping store and returns true for the synchronised and
     * synchronising_not_blocking modes; the blocking mode set by launchSync gives false.
     */
    private boolean checkSyncMayBeFinished() {
        MappingManager m = new MappingManager();
        String state = m.getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);
        return "app_sync_mode_synchronised".matches(state) || "app_sync_mode_synchronising_not_blocking".matches(state);
    }

    /**
     * Opens the first-start screen after afterDelay milliseconds with request code 693; its result
     * comes back in onActivityResult.
     */
    private void launchDemoActivity(long afterDelay){
        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Launcher.this, RoverCashFirstStartActivity.class);
                startActivityForResult(intent, 693);
                overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
            }
        };

        h.postDelayed(r, afterDelay);
    }

    /**
     * Shows the launch message, then after 2000 ms opens either the login screen or, in demo or
     * lite mode, the main phone screen with a current seller selected. The launcher finishes in
     * both branches.
     */
    private void launchMain() {
        TextView launch_info_supp = (TextView) findViewById(R.id.launch_info_supp);
        launch_info_supp.setText(CommonsCore.getResourceString(R.string.init_launch));

        Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Only a non-demo, non-lite setup goes through the login screen.
                if (!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    Intent intent = new Intent(Launcher.this, Login.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                    finish();
                } else {
                    if (RoverCashLicense.getCurrentLicense().isRoverCashLite() && !RoverCashConfig.isDemoModeActivated()){
                        // A lite license outside demo mode activates the first saved profile
                        // before sellers are read. This assumes the lite path has already added
                        // one.
                        RoverCashConfig.Profiles.setProfileActive(RoverCashConfig.Profiles.getAllProfiles(false).get(0));
                    }

                    MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
                        @Override
                        public void onError() {
                            // Errors and empty results both go through callback with an empty
                            // ArrayList, which must be mutable because callback may add ADMIN to
                            // it.
                            callback(new ArrayList<LMVendeur>(0));
                        }

                        @Override
                        public void onNothingFound() {
                            callback(new ArrayList<LMVendeur>(0));
                        }

                        @Override
                        public void callback(List<LMVendeur> result) {
                            // The list is given to the holder before the fallback seller is added
                            // to it.
                            ListVendeursHolder.getInstance().setList(result);
                            LMVendeur vendeur;
                            // When there are no sellers, the built-in ADMIN becomes the current
                            // one; otherwise the first seller returned is used.
                            if (result.isEmpty()) {
                                vendeur = LMBVendeur.ADMIN;
                                result.add(vendeur);
                            } else {
                                vendeur = result.get(0);
                            }

                            ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());

                            // Caches are cleared just before the main screen opens, so it reloads
                            // company and user data for the active profile.
                            EntrepriseCache.invalidateForAllProfiles();
                            UserCache.getCache().invalidate();

                            Intent intent = new Intent(Launcher.this, MainPhoneFragmentActivity.class);
                            Launcher.this.startActivity(intent);
                            overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                            finish();
                        }
                    }, LMVendeur.class);
                }
            }
        };

        h.postDelayed(r, 2000);
    }
    //endregion

    @Override
    public void onBackPressed() {
    }

    /**
     * Tells the user that configuration is required. Closing the popup reopens the first-start
     * screen after 100 ms, and validating it opens the configuration screen that matches the
     * license, so the user can only choose between these two.
     */
    private void showConfigMandatory() {
        if (showConfigMandatoryPopup != null) {
            showConfigMandatoryPopup.dismiss();
        }

        MessagePopup mp = new MessagePopup(this,
                CommonsCore.getResourceString(R.string.config_mandatory_title) + " : "
                        + CommonsCore.getResourceString(R.string.config_mandatory_content), CommonsCore.getResourceString(R.string.config_mandatory_ok));
        mp.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
            @Override
            public void onClose() {
                launchDemoActivity(100);
            }
        });
        mp.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
            @Override
            public void onValidated() {
                if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                    Intent intent = new Intent(Launcher.this, ConfigInitLite.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
                else {
                    Intent intent = new Intent(Launcher.this, ConfigInit.class);
                    startActivityForResult(intent, CONFIG_REQUEST_CODE);
                }
            }
        });
        mp.show();
        showConfigMandatoryPopup = mp;
    }
}
