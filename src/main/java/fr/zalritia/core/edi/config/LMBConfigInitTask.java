/*
 * Activates this terminal against a remote server by posting its activation code, then turns the
 * returned credentials into a new active profile and follows the first synchronisation until it
 * ends. onPreExecute fixes the URL and sets the sync mode to blocking, doInBackground sends the
 * POST on a worker thread, and onPostExecute parses the reply on the main thread. It then stops
 * the EDI, rebuilds the databases and, in their callback, stores the settings, starts the sync and
 * subscribes this task to three daemons. Each daemon callback posts updateSynchroState to the main
 * thread, which reports progress, tries to open an auxiliaire caisse and finishes the run.
 */
package fr.zalritia.core.edi.config;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Pair;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.UserPreferences;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBDaemonListener;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tâche asynchrone qui permet de récupérer une configuration et de lancer la synchronisation
 */
public class LMBConfigInitTask extends AsyncTask<Void, Void, Pair<HttpResponse, String>> implements LMBDaemonListener {

    /**
     * JSON keys read from the "datas" object of a successful reply, except CODE_ACTIVATION, which
     * is also sent in the request.
     */
    private static final String CODE_ACTIVATION = "code_activation";
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String ID_EDI_CANAL = "id_edi_canal";
    private static final String URL = "url";
    private static final String DATAS = "datas";

    /**
     * Keys of the request body; CAISSE_ANDROID is not a key but the value sent under
     * code_application.
     */
    private static final String CODE_VERSION = "code_version";
    private static final String CODE_APPLICATION = "code_application";
    private static final String RESET = "reset";
    private static final String INFOS_TERMINAL = "infos_terminal";
    private static final String CAISSE_ANDROID = "caisse_android";
    private static final String APPLICATION_FLAVOR = "application_flavor";
    private static final String FORCE_INIT = "force_init";

    /**
     * For these status codes the body is read for a "message" string, which is passed to
     * onConfigurationFailed(String); any other non-success code gets the message-less failure.
     */
    private final int[] INIT_ERROR_CODES = {401, 209, 403, 500};

    private Context context;
    private String app_url;
    private String app_code_activation;
    /**
     * Sent as the "reset" field; the constructors without this argument pass "0".
     */
    private String app_has_been_reseted;
    private OnConfigurationProgressListener onConfigurationProgressListener;

    /**
     * Its param string is sent as force_init.
     */
    private ForceInitParam param;
    /**
     * Payment data from informations_initialisation, set only once a reply has parsed; while null,
     * updateSynchroState never tries to open a caisse. initCaisse reads its E_ESP, E_CB and E_CHE
     * objects.
     */
    private JSONObject reglements;
    /**
     * Set to true before each caisse lookup so later progress updates don't start another one, and
     * set back to false by findAndSetCurrentCaisse when no auxiliaire caisse is found.
     */
    private boolean openningDone = false;
    /**
     * Filled in the database callback when the reply has user_preferences; registered only when
     * the sync is seen as finished.
     */
    private JSONObject userPreferences;

    /**
     * Main constructor; the others delegate to it. The URL is only normalised later, in
     * onPreExecute.
     */
    public LMBConfigInitTask(@NonNull Context context, @NonNull String app_url, @NonNull String app_code_activation, @NonNull String app_has_been_reseted, @NonNull OnConfigurationProgressListener onConfigurationProgressListener, ForceInitParam param) {
        this.context = context;
        this.app_url = app_url;
        this.app_code_activation = app_code_activation;
        this.app_has_been_reseted = app_has_been_reseted;
        this.param = param;
        this.onConfigurationProgressListener = onConfigurationProgressListener;
    }

    /**
     * Runs the task on the shared CommonsCore executor, not on AsyncTask's default executor.
     */
    public void executeOnRoverCashExecutor(){
        executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
    }

    /**
     * Delegates with reset "0", which in turn defaults the force-init parameter to NO_PARAM.
     */
    public LMBConfigInitTask(@NonNull Context context, @NonNull String app_url, @NonNull String app_code_activation, @NonNull OnConfigurationProgressListener onConfigurationProgressListener) {
        this(context, app_url, app_code_activation, "0", onConfigurationProgressListener);
    }

    /**
     * Same as the main constructor with reset fixed to "0".
     */
    public LMBConfigInitTask(@NonNull Context context, @NonNull String app_url, @NonNull String app_code_activation, @NonNull OnConfigurationProgressListener onConfigurationProgressListener, ForceInitParam param) {
        this(context, app_url, app_code_activation, "0", onConfigurationProgressListener, param);
    }

    /**
     * Uses NO_PARAM, so force_init is sent as "none".
     */
    public LMBConfigInitTask(@NonNull Context context, @NonNull String app_url, @NonNull String app_code_activation, @NonNull String app_has_been_reseted, @NonNull OnConfigurationProgressListener onConfigurationProgressListener) {
        this(context, app_url, app_code_activation, app_has_been_reseted, onConfigurationProgressListener, ForceInitParam.NO_PARAM);
    }

    @Override
    protected void onPreExecute() {
        if (!app_url.startsWith("http")) {
            app_url = "https://" + app_url;
            LMBLog.i(getClass().getSimpleName(), "Application url updated : " + app_url);
        }
        // Set before the request; every failure branch of onPostExecute sets it back to
        // "app_sync_mode_synchronised", which checkSyncMayBeFinished reads as done.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_blocking");
        onConfigurationProgressListener.onPreExecute();
    }

    @Override
    protected Pair<HttpResponse, String> doInBackground(Void... params) {
        // Start time for the duration logged once the response is read.
        long x = System.currentTimeMillis();
        LMBLog.i(getClass().getSimpleName(), "Initalisation of config POST request");
        // create the client
        HttpClient client = new DefaultHttpClient();

        // create the method
        HttpPost postMethod = new HttpPost(app_url + "/api/rovercash/init");
        LMBLog.d(getClass().getSimpleName(), "Config request to " + app_url + "/api/rovercash/init");

        // Set headers
        postMethod.addHeader("Content-Type", "application/json");
        // Asks for the versioned REST media type of the API.
        postMethod.addHeader("Accept", "application/api.rest-v1+json");

        // Add parameters for POST
        try {
            // Builds the body from the activation code, app code, app version, device name, reset
            // flag, flavour and force-init value.
            JSONObject json = new JSONObjectParcelable();
            json.put(CODE_ACTIVATION, app_code_activation);
            json.put(CODE_APPLICATION, CAISSE_ANDROID);
            json.put(CODE_VERSION, AndroidUtils.getAppVersionName(context));
            json.put(INFOS_TERMINAL, CommonsCore.getDeviceName());
            json.put(RESET, app_has_been_reseted);
            json.put(APPLICATION_FLAVOR, "rovercashStd");
            json.put(FORCE_INIT, this.param.param);
            String encoded = new String(json.toString().getBytes("ISO-8859-1"), "UTF-8");
            postMethod.setEntity(new StringEntity(encoded));
            LMBLog.i(getClass().getSimpleName(), "Set entity for post request");
            LMBLog.d(getClass().getSimpleName(), "Request entity length : " + encoded.length());
        } catch (Exception e) {
            LMBLog.e(getClass().getSimpleName(), "Unable to set parameter entity for post method : " + e.getMessage());
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        // Both stay null when execute or reading the body throws; onPostExecute then takes the
        // "request failed" branch.
        HttpResponse response = null;
        String content = null;
        try {
            response = client.execute(postMethod);
            // Get response
            content = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        } finally {
            // Runs after EntityUtils has read the whole body into content, so the string is still
            // usable after the connection is released.
            postMethod.releaseConnection();
        }

        LMBLog.d(getClass().getSimpleName(), "Request sent and response received within " + String.valueOf(System.currentTimeMillis() - x) + "ms");

        return new Pair<>(response, content);
    }

    /**
     * Runs on the main thread. Success needs a response, a body and a status of 200, 201 or 204;
     * every other case ends in onConfigurationFailed.
     */
    @Override
    protected void onPostExecute(Pair<HttpResponse, String> response) {
        // Response received
        if (response != null && response.first != null && response.second != null) {

            LMBLog.d(getClass().getSimpleName(), "Response config length : " + response.second.length());

            int code = response.first.getStatusLine().getStatusCode();
            String content = response.second;
            if ((code == 200 || code == 201 || code == 204) && content != null) {

                try {
                    LMBLog.i(getClass().getSimpleName(), "Config received");
                    // Parsing result
                    JSONObject json = new JSONObjectParcelable(content);
                    // Each get call throws JSONException on a missing key. All fields are read
                    // before the old profile is stopped, so a malformed reply leaves the current
                    // profile untouched and takes the failure branch.
                    JSONObject data = json.getJSONObject(DATAS);
                    // Get config informations
                    String app_url = data.getString(URL);
                    String app_login = data.getString(LOGIN);
                    String app_password = data.getString(PASSWORD);
                    int app_id_canal = data.getInt(ID_EDI_CANAL);

                    if (app_url.endsWith("/"))
                        app_url = app_url.substring(0, app_url.length() - 1);

                    // Get INFORMATIONS_INIT data
                    JSONObject infoInit = data.getJSONObject("informations_initialisation");
                    // Expected totals per entity type, used as the maximums of the progress
                    // display.
                    final int nbCategArticlesMax = infoInit.getInt("nb_categorie_article");
                    final int nbArticlesMax = infoInit.getInt("nb_article");
                    final int nbBrandsMax = infoInit.getInt("nb_constructeur");
                    final int nbCategClientMax = infoInit.getInt("nb_categorie_client");
                    final int nbClientMax = infoInit.getInt("nb_client");
                    this.reglements = infoInit.getJSONObject("reglements");

                    //Stop current profile synchronisation
                    RoverCashProfile oldProfile = RoverCashConfig.Profiles.getActiveProfile();
                    // Stops the running profile's sync before the new profile becomes active.
                    if (oldProfile != null) {
                        LMBLog.i(getClass().getSimpleName(), "Old profile synchronisation has been stopped");
                        oldProfile.stopSync();
                    }

                    // Register new profile
                    final RoverCashProfile newProfile = new LMBProfile(app_url, app_code_activation, app_login, app_password, app_id_canal, true, UUID.randomUUID().toString());
                    RoverCashConfig.Profiles.addProfile(newProfile);
                    RoverCashConfig.Profiles.setProfileActive(newProfile);
                    LMBLog.i(getClass().getSimpleName(), "The new profile has been created and is now activated");
                    onConfigurationProgressListener.onLoadingDatabase();

                    // Copy needed because app_url is reassigned above and so cannot be captured by
                    // the anonymous listener.
                    final String finalApp_url = app_url;

                    //Stop the EDI
                    LMBDaemonManager.getService().stopEDI();
                    // The EDI stays stopped while the databases of all profiles are rebuilt; it is
                    // restarted only in onDatabasesCreated.
                    LMBLog.i(getClass().getSimpleName(), "EDI has been stopped before database loading");

                    // Load the databases of all profiles
                    LMBDatabase.getInstance().initAsync(context, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
                        // Called when the databases are ready: restarts the EDI, clears the
                        // company and user caches so they reload for the new profile, stores the
                        // settings, starts the new sync and only then subscribes to the daemons.
                        @Override
                        public void onDatabasesCreated() {
                            onConfigurationProgressListener.onDatabaseLoaded();
                            LMBLog.i(getClass().getSimpleName(), "The database has been loaded, EDI restart");

                            //The EDI can restart now
                            LMBDaemonManager.getService().restartEDI();
                            //Invalidate caches
                            EntrepriseCache.invalidateForAllProfiles();
                            UserCache.getCache().invalidate();
                            LMBLog.i(getClass().getSimpleName(), "Entreprise and user's caches has been invalidated");

                            // Register config for edi
                            MappingManager mappingManager = new MappingManager();
                            // Stores the parsed connection settings where the EDI reads them.
                            mappingManager.setVariableValue(RoverCashConfig.Variables.APP_URL, finalApp_url);
                            mappingManager.setVariableValue(RoverCashConfig.Variables.APP_LOGIN, app_login);
                            mappingManager.setVariableValue(RoverCashConfig.Variables.APP_PWD, app_password);
                            mappingManager.setVariableValue(RoverCashConfig.Variables.APP_ID_CANAL, app_id_canal);
                            mappingManager.setVariableValue(RoverCashConfig.Variables.APP_CODE_ACTIVATION, app_code_activation);
                            // user_preferences is optional; when it is missing the error is only
                            // printed and userPreferences stays null.
                            try {
                                userPreferences = data.getJSONObject("user_preferences");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Start sync
                            newProfile.startSync();
                            LMBLog.i(getClass().getSimpleName(), "New profile synchonisation is starting");
                            // Listening EDI state for sync progression
                            LMBDaemonManager.getService().getMessagesDaemon().registerDaemonListener(LMBConfigInitTask.this);
                            LMBDaemonManager.getService().handleMessagesDaemon().registerDaemonListener(LMBConfigInitTask.this);
                            LMBDaemonManager.getService().pushMessagesDaemon().registerDaemonListener(LMBConfigInitTask.this);
                        }
                    });

                    // Simulate synchonisation process (for display)
                    LMBSynchronisator.newInstance();
                    LMBSynchronisator.getInstance().injectMaxValues(nbCategArticlesMax, nbArticlesMax, nbBrandsMax, nbCategClientMax, nbClientMax);
                    // Argument order differs from injectMaxValues: client categories, clients,
                    // brands, article categories, then articles.
                    onConfigurationProgressListener.manageSyncValues(nbCategClientMax, nbClientMax, nbBrandsMax, nbCategArticlesMax, nbArticlesMax);

                } catch (JSONException e) {
                    // Parse failure: sync mode goes back to synchronised and the generic failure
                    // is reported.
                    LMBLog.exception("Exception", e.getMessage(), e);
                    new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                    onConfigurationProgressListener.onConfigurationFailed();
                }
            } else if (ArrayUtils.contains(INIT_ERROR_CODES, code)) {
                // A body without a "message" string falls back to the generic failure and resets
                // the sync mode.
                try {
                    JSONObject json = new JSONObjectParcelable(content);
                    String message = json.getString("message");
                    onConfigurationProgressListener.onConfigurationFailed(message);
                } catch (JSONException e) {
                    new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                    onConfigurationProgressListener.onConfigurationFailed();
                }
            } else {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                onConfigurationProgressListener.onConfigurationFailed();
            }
        } else {
            // Request failed
            new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
            onConfigurationProgressListener.onConfigurationFailed();
        }
    }

    /**
     * Feeds the handled results to the synchronisator so its counters grow before the display is
     * refreshed.
     */
    @Override
    public void onMessagesHandled(LMBDaemon daemon, int messages, List<LMBMessageResult> messageResult) {
        LMBSynchronisator.getInstance().injectHandledMessages(messageResult);
        LMBLog.i(getClass().getSimpleName(), messageResult.size() + " has been received");

        updateSyncState();
    }

    /**
     * The callbacks that carry no results only refresh the display.
     */
    @Override
    public void onMessagesHandled(LMBDaemon daemon, int messages) {
        updateSyncState();
    }

    @Override
    public void onNothingToHandle(LMBDaemon daemon) {
        updateSyncState();
    }

    /**
     * Posts the refresh to the main looper, so updateSynchroState and the listener calls it makes
     * run on the main thread whichever thread the daemon calls from.
     */
    private void updateSyncState() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                updateSynchroState();
            }
        };
        handler.post(runnable);
    }

    /**
     * Reads the five running counters and passes them in the listener's order (client categories,
     * clients, brands, article categories, articles).
     */
    private void updateSynchroState() {
        int categClient = LMBSynchronisator.getInstance().getNbCategClient();
        int clients = LMBSynchronisator.getInstance().getNbClient();
        int categArticle = LMBSynchronisator.getInstance().getNbCategArticles();
        int marques = LMBSynchronisator.getInstance().getNbBrands();
        int articles = LMBSynchronisator.getInstance().getNbArticles();
        onConfigurationProgressListener.manageReceivedValues(categClient, clients, marques, categArticle, articles);

        // Opening is attempted on the updates after the config has been parsed, until the sync has
        // brought an auxiliaire caisse and it is opened.
        if (reglements != null && !openningDone) {
            // Sets openningDone at once, so later updates skip this block until the lookup result
            // resets it.
            initCaisseListHolder();
            LMBLog.i(getClass().getSimpleName(), "First caisse openning initialisation : " + reglements.toString());
        }

        // Check sync progression
        boolean syncMayBeFinished = LMBSynchronisator.getInstance().isSyncFinished();

        // La synchronisation est terminée si le synchronisateur l'indique ou si le mode de synchro est "synchronised"
        if (syncMayBeFinished || checkSyncMayBeFinished()) {
            // Unregister
            LMBDaemonManager.getService().getMessagesDaemon().unregisterDaemonListener(this);
            // Unsubscribes from all three daemons so no further progress updates reach this task.
            LMBDaemonManager.getService().handleMessagesDaemon().unregisterDaemonListener(this);
            LMBDaemonManager.getService().pushMessagesDaemon().unregisterDaemonListener(this);

            // Remise à zéro du nombre de connexions du profil
            new MappingManager().setVariableValue(RoverCashConfig.Variables.PROFILE_NB_CONNECTION, 0);

            LMBLog.i(getClass().getSimpleName(), "Synchronisation is finish");
            // If caisse was not opened before, open it
            if (!openningDone) {
                initCaisseListHolder();
            }
            // Preferences from the reply are registered only here, when the sync is seen as
            // finished.
            if(userPreferences != null){
                UserPreferences.registerNewUserPreferences(userPreferences);
            }

            onConfigurationProgressListener.onSyncFinished();
        }
    }

    /**
     * Records the opening of the current caisse: one movement each for cash, card and cheque
     * (payment modes 1, 2 and 3), built from reglements, with quantity 1, no document (-1), the
     * current date and the current caisse and currency. The same array fills both the counted and
     * theoretical details, which is why the error amount is zero. A missing E_ESP, E_CB or E_CHE
     * key throws JSONException before the state is set or anything is saved.
     */
    private void initCaisse() {
        try {
            MappingManager mappingManager = new MappingManager();
            long idCaisse = mappingManager.getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID);
            long idDevise = mappingManager.getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID);
            LMBCaisseControle controle = new LMBCaisseControle();
            controle.setData("type_controle", "ouverture");
            controle.setData("id_caisse", idCaisse);
            controle.setData("date", LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime()));

            JSONArray array = new JSONArrayParcelable();

            String date = LMBDateFormatters.getFormatterForRequest().format(Calendar.getInstance().getTime());

            List<LMBCaisseMouvement> mouvs = new ArrayList<>();

            LMBCaisseMouvement esp = new LMBCaisseMouvement(reglements.getJSONObject("E_ESP"));
            esp.setData("id_reglement_mode", 1);
            LMBCaisseMouvement cb = new LMBCaisseMouvement(reglements.getJSONObject("E_CB"));
            cb.setData("id_reglement_mode", 2);
            LMBCaisseMouvement cheq = new LMBCaisseMouvement(reglements.getJSONObject("E_CHE"));
            cheq.setData("id_reglement_mode", 3);
            mouvs.add(esp);
            mouvs.add(cb);
            mouvs.add(cheq);

            for (LMBCaisseMouvement mouv : mouvs) {
                mouv.setData("qte", 1);
                mouv.setData("id_doc", -1);
                mouv.setData("date_move", date);
                mouv.setData("date_traitement", date);
                mouv.setData("id_caisse", idCaisse);
                mouv.setData("id_caisse_controle", -1);
                mouv.setData("infos_supp", "{}");
                mouv.setData("id_devise", idDevise);
                array.put(mouv.toJSONDetail());
            }
            controle.setData("detail_controle", array.toString());
            controle.setData("detail_theorique", array.toString());
            // Zero because detail_controle and detail_theorique hold the same array.
            controle.setData("montant_erreur", new BigDecimal(0));
            // CAISSE_STATE is set to "1" before the saves below run.
            new MappingManager().setVariableValue(RoverCashConfig.Variables.CAISSE_STATE, "1");
            try {
                // Movements are saved first, then the control that lists them.
                for (LMBCaisseMouvement mouv : mouvs) {
                    ModelSaver.save(mouv);
                }

                ModelSaver.save(controle);
            } catch (LMBSavingException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every caisse into ListCaissesHolder and then picks the current one. onNothingFound is
     * handled as an empty list, so findAndSetCurrentCaisse clears the flag and the next progress
     * update tries again.
     */
    private void initCaisseListHolder() {
        openningDone = true;
        MetaFront.getListOf(new LMBRequestListCallback<LMBCaisse>() {
            @Override
            public void onNothingFound() {
                callback(new ArrayList<LMBCaisse>(0));
            }

            @Override
            public void callback(List<LMBCaisse> result) {
                ListCaissesHolder.getInstance().setList(result);
                LMBConfigInitTask.this.findAndSetCurrentCaisse(result);
            }
        }, LMBCaisse.class);
    }

    /**
     * Checks every caisse; the stored type is used as the regular expression, so a type of exactly
     * "auxiliaire" matches. Each match becomes the current caisse and is opened, so with two
     * matches both are opened and the last one stays current.
     */
    private void findAndSetCurrentCaisse(List<LMBCaisse> caisses) {
        // Without an auxiliaire caisse yet, the next progress update looks again.
        openningDone = false;
        for (int i = 0, size = caisses.size(); i < size; i++) {
            LMBCaisse caisse = caisses.get(i);
            if ("auxiliaire".matches(caisse.getDataAsString("type_caisse"))) {
                openningDone = true;
                ListCaissesHolder.getInstance().setCurrentId(caisse.getKeyValue());
                new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID, caisse.getKeyValue());

                initCaisse();
            }
        }
    }

    /**
     * Receives the stages of one run: onPreExecute, then either an onConfigurationFailed variant
     * or onLoadingDatabase, manageSyncValues and onDatabaseLoaded, then repeated
     * manageReceivedValues and finally onSyncFinished.
     */
    public interface OnConfigurationProgressListener {
        void onPreExecute();

        void onConfigurationFailed();

        /**
         * Called only for INIT_ERROR_CODES replies whose body holds a "message" string.
         */
        void onConfigurationFailed(String message);

        void manageSyncValues(int categClient, int clients, int marques, int categArticle, int articles);

        void onLoadingDatabase();

        void onDatabaseLoaded();

        void manageReceivedValues(int categClient, int clients, int marques, int categArticle, int articles);

        void onSyncFinished();

    }

    /**
     * Counts the sync as done when APP_SYNC_MODE is "app_sync_mode_synchronised"; the stored value
     * is used as the pattern, so a plain equal string matches.
     */
    private boolean checkSyncMayBeFinished() {
        String app_sync_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE);
        return "app_sync_mode_synchronised".matches(app_sync_mode);
    }

    /**
     * Each constant carries the string sent as force_init: "none", "same_device" or "force".
     */
    public enum ForceInitParam {
        NO_PARAM(NONE), SAME_DEVICE(LMBConfigInitTask.SAME_DEVICE), FORCE_INIT(LMBConfigInitTask.FORCE);

        public String param;

        ForceInitParam(String force) {
            this.param = force;
        }
    }

    /**
     * Compile-time constants, so the enum above can use them even though they are declared after
     * it.
     */
    public static final String NONE = "none";
    public static final String SAME_DEVICE = "same_device";
    public static final String FORCE = "force";
}
