/*
 * Startup activity for the phone interface: it decides at launch whether to open the existing
 * profile databases or to route a first run to a test, configuration or demo screen, then hands
 * off to the login or main screen. onCreate stops EDI, and when profiles exist it initialises
 * their databases asynchronously, restarts EDI in the callback and calls launchMain. Child screens
 * report back through onActivityResult under request codes CONFIG_REQUEST_CODE and 693, which lead
 * to a remote configuration task, creation of a lite profile, or the demo. The remote task drives
 * the progress views and SynchronisingWindow through its listener callbacks, and those callbacks
 * use views and a window that onPreExecute sets up first.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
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
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.config.LMBConfigInitTask;
import fr.zalritia.core.edi.state.LMBSynchronisator;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashFirstStartActivity;
import fr.zalritia.rovercash.phone.ui.activity.ConfigInit;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.tablet.ui.activity.popup.PopUpLiteConfig;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.ui.view.SynchronisingWindow;

import java.util.List;
import java.util.UUID;

/**
 * Acts as the progress listener of the LMBConfigInitTask it starts, so the task's lifecycle
 * callbacks land on this activity.
 */
public class PLauncher extends Activity implements LMBConfigInitTask.OnConfigurationProgressListener
{

	/**
	 * Shared by every launch of a configuration screen (ConfigInit, PhoneConfigInitLite) so that
	 * all their results are handled by the first branch of onActivityResult.
	 */
	private static final int CONFIG_REQUEST_CODE = 666;
	/**
	 * Set only by onDatabaseLoaded; it raises the base of the progress bar in manageProgress from
	 * 10 to 25.
	 */
	boolean databaseCreated = false;
	/**
	 * Null until launchSync or handleLiteProfileConfiguration looks them up, so any method
	 * touching them depends on one of those having run.
	 */
	private TextView synchronising, categArticles, articles, brands, categClients, clients;
	private ProgressBar progressbar;
	private SynchronisingWindow window;
	/**
	 * showErrorPopup keeps the shown error popup so the next showError can dismiss it before
	 * opening a new one.
	 */
	private MessagePopup showErrorPopup = null, launchSyncPopup = null;
	/**
	 * Same role for the configuration-mandatory popup: showConfigMandatory dismisses the previous
	 * one before replacing it.
	 */
	private PhoneMessagePopup showConfigMandatoryPopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_launcher_activity);

		((TextView) findViewById(R.id.version_name)).setText(CommonsCore.getResourceString(R.string.version) + " " + AndroidUtils.getAppVersionName(this));

		if(RoverCashConfig.isDevModeActivatedInDebugFile())
		{
			LMBLog.i(PLauncher.class.getSimpleName(), "Warning : dev mode is activated");
		}
		else
		{
			LMBLog.d(PLauncher.class.getSimpleName(), "Dev mode not activated");
		}

		// The demo database gets its context and is created on every start, before any branch
		// below can switch to the demo profile.
		DemoDatabase.setLMBContext(this);
		DemoDatabase.create();

		// EDI is stopped while the databases are being opened and is restarted only inside the
		// completion callback.
		LMBDaemonManager.getService().stopEDI();
		if(!RoverCashConfig.Profiles.getAllProfiles(false).isEmpty())
		{
			// The callback runs only after every profile database is ready, so launchMain never
			// queries a database that is still being created.
			LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
				@Override
				public void onDatabasesCreated() {
					LMBDaemonManager.getService().restartEDI();
					launchMain();
				}
			});
		}
		else
		{
			// With no profile yet and a standard license, intent extras choose between the test
			// screen, configuration and the demo.
			if(RoverCashLicense.getCurrentLicense().isRoverCashStd())
			{
				Intent launchIntent = getIntent();
                // Defaults to true, so a launch intent without this extra always goes to
                // PTestRoverCashLite and this launcher finishes.
                boolean isTest = launchIntent.getBooleanExtra("isTestLite", Boolean.TRUE);
                if(isTest)
                {
                    launchIntent = new Intent(this, PTestRoverCashLite.class);
                    startActivity(launchIntent);
                    finish();
                }
				else if(launchIntent.getIntExtra("mode", 0) == 318)
				{
					// Mode 318 asks for configuration straight away; the result returns under
					// CONFIG_REQUEST_CODE.
					launchIntent = new Intent(this, ConfigInit.class);
					startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
				}
				else
				{
					// The demo profile is activated before the main screen opens, and request code
					// 693 lets its result codes 318 or 692 come back here.
					RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
					launchIntent = new Intent(this, MainPhoneFragmentActivity.class);
					startActivityForResult(launchIntent, 693);
					overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
				}
			}
			else
			{
				// Every other license shows the first-start screen after one second.
				launchDemoActivity(1000L);
			}
		}
	}

	/**
	 * Routes the results of the configuration screens (CONFIG_REQUEST_CODE) and of the first-start
	 * or main screens (693); any other request goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//si on demande la config
		if(requestCode == CONFIG_REQUEST_CODE)
		{
			//si tout s'est bien déroulé
			if(resultCode == ConfigInit.CONFIG_DONE && data != null)
			{
				// Only a CONFIG_DONE result that carries data starts the remote configuration,
				// using the URL and activation code returned by ConfigInit.
				launchConfigTask(data.getStringExtra(ConfigInit.CONFIG_URL), data.getStringExtra(ConfigInit.CONFIG_CODE));
			}
			else if(resultCode == PopUpLiteConfig.CONFIG_LITE_DONE)
            {
                // The lite popup returns company details instead of a URL, so a local lite profile
                // is built from them.
                handleLiteProfileConfiguration(data);
            }
			//si il n'y a pas eu de config, on gère
			else
			{
				// Any other result, including a cancelled screen, brings up the popup that
				// explains configuration is required.
				showConfigMandatory();
			}
		}
		else if(requestCode == 693)
		{
			//Si on souhaite configurer
			if(resultCode == 318)
			{
				// Result 318 means the user asked to configure; the license type picks the lite or
				// standard configuration screen.
				if(RoverCashLicense.getCurrentLicense().isRoverCashLite())
				{
					Intent launchIntent = new Intent(this, PhoneConfigInitLite.class);
					startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
				}
				else
				{
					Intent launchIntent = new Intent(this, ConfigInit.class);
					startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
				}
			}
			//si on avait pas encore configuré
			else if(resultCode == 692)
			{
				// Result 692 continues in demo mode by activating the demo profile before
				// launchMain.
				RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
				launchMain();
			}
			else
			{
				// Any other result from the 693 screens closes the launcher.
				finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Builds a local lite profile from the nine company fields returned by the lite popup, makes
     * it active, opens its database and then seeds it before moving to the main screen.
     */
    private void handleLiteProfileConfiguration(Intent data)
    {
        final String entreprise_name = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_NAME);
        final String entreprise_address = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_ADDRESS);
        final String entreprise_cp = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CP);
        final String entreprise_city = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_CITY);
        final String entreprise_country = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_COUNTRY);
        final String entreprise_email = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_EMAIL);
        final String entreprise_phone = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_PHONE);
        final String entreprise_website = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_WEBSITE);
        final String entreprise_siret = data.getStringExtra(PopUpLiteConfig.CONFIG_ENTREPRISE_SIRET);

        // A random UUID gives each lite configuration its own profile id, so configuring again
        // adds a new profile instead of reusing an old id.
        final RoverCashProfile liteProfile = new LiteProfile(UUID.randomUUID().toString(), entreprise_name, entreprise_address, entreprise_cp, entreprise_city, entreprise_country, entreprise_email, entreprise_phone, entreprise_website, entreprise_siret, true);
        RoverCashConfig.Profiles.addProfile(liteProfile);
        RoverCashConfig.Profiles.setProfileActive(liteProfile);
        synchronising = ((TextView) findViewById(R.id.synchronising));
        synchronising.setVisibility(View.VISIBLE);
        progressbar = ((ProgressBar) findViewById(R.id.synchronising_progressbar));
        progressbar.setVisibility(View.VISIBLE);


        ((TextView) findViewById(R.id.launch_info_supp)).setText("");
        // Progress shows 50 while the database opens and moves to 100 in the callback.
        progressbar.setProgress(50);
        synchronising.setText(CommonsCore.getResourceString(R.string.loading_database));

        // Every profile, the new one included, is passed in, so the callback runs once the new
        // profile's database exists.
        LMBDatabase.getInstance().initAsync(this, RoverCashConfig.Profiles.getAllProfiles(false), new LMBDatabase.OnDatabasesCreatedListener() {
            @Override
            public void onDatabasesCreated()
            {
                // The company fields are written as mapping variables only inside the callback,
                // once the new database exists.
                MappingManager mappingManager = new MappingManager();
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

                // The admin seller and the default till are copied from their template data and
                // saved into the active database, which is the lite profile activated above.
                LMVendeur vendeur = new LMVendeur(LMBVendeur.ADMIN.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(vendeur);
                LMBCaisse caisse = new LMBCaisse(LMBCaisse.CAISSE_DEFAULT.getAllDatas());
                LMBQueryExecutor.saveInActiveDatabase(caisse);

                // The sync mode is set before startSync so that the sync runs in synchronised
                // mode.
                mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");
                liteProfile.startSync();

                CommonsCore.queueRoverCashLiteInfosMessage();

                // launchMain finishes this activity; the progress bar is hidden afterwards in the
                // same callback.
                launchMain();
                progressbar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The empty body stops the back key from leaving the launcher during startup.
     */
    @Override
    public void onBackPressed()
    {
        //Bloque l'utilisateur en back
    }

    /**
     * Runs the remote configuration on the shared RoverCash executor, with this activity acting as
     * both context and progress listener.
     */
    private void launchConfigTask(String app_url, String app_code_activation)
	{
		LMBConfigInitTask configInitTask = new LMBConfigInitTask(this, app_url, app_code_activation, this);
		configInitTask.executeOnExecutor(CommonsCore.ROVERCASH_EXECUTOR);
	}

	@Override
	public void onPreExecute()
	{

		// launchSync must run first because it looks up progressbar and the count labels that the
		// lines below and later callbacks use.
		launchSync();
		progressbar.setProgress(0);
		progressbar.setMax(100);
		// The window is created here, so manageSyncValues, manageReceivedValues and onSyncFinished
		// rely on this callback having fired before them.
		window = new SynchronisingWindow(this);
		window.show();
	}

	@Override
	public void onLoadingDatabase() {
	}

	@Override
	public void onDatabaseLoaded() {
		// After the database is loaded the bar's base value goes from 10 to 25 and is redrawn at
		// once.
		databaseCreated = true;
		manageProgress();
	}

	@Override
	public void manageSyncValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {
		// The listener passes clients first, but initMaxes takes article categories, brands and
		// articles first, so the arguments are reordered here.
		window.initMaxes(nbCategArticles, nbBrands, nbArticles, nbCategClients, nbClients);
	}

	@Override
	public void onConfigurationFailed()
	{
		// Even when configuration fails, the sync mode is set to synchronised before the error is
		// shown.
		MappingManager mappingManager = new MappingManager();
		mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronised");

		((TextView) findViewById(R.id.launch_info_supp)).setText("");
		showError(CommonsCore.getResourceString(R.string.config_mandatory_title)+" : "+CommonsCore.getResourceString(R.string.config_mandatory_error));
	}

	@Override
	public void onConfigurationFailed(String extraLmbMessage)
	{
		((TextView) findViewById(R.id.launch_info_supp)).setText("");
		showError(CommonsCore.getResourceString(R.string.config_mandatory_title)+" : "+extraLmbMessage);
	}

	/**
	 * The error popup gives two ways out: closing it ends the launcher, while validating reopens
	 * ConfigInit so that its result comes back through onActivityResult.
	 */
	private void showError(String message)
	{
		if(showErrorPopup != null)
			showErrorPopup.dismiss();

		MessagePopup popup = new MessagePopup(this, message, CommonsCore.getResourceString(R.string.config_mandatory_ok));
		popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {
			@Override
			public void onClose() {
				finish();
			}
		});
		popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {
			@Override
			public void onValidated()
			{
				Intent launchIntent = new Intent(PLauncher.this, ConfigInit.class);
				startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
			}
		});
		popup.show();

		showErrorPopup = popup;
	}

	/**
	 * Looks up the sync views and shows each count as "0 / ?" because the totals are only known
	 * once manageSyncValues reports them.
	 */
	private void launchSync() {
		synchronising = ((TextView) findViewById(R.id.synchronising));
		categArticles = (TextView)findViewById(R.id.synchronising_categ_articles);
		articles = (TextView)findViewById(R.id.synchronising_articles);
		brands = (TextView)findViewById(R.id.synchronising_brands);
		categClients = (TextView)findViewById(R.id.synchronising_categ_clients);
		clients = (TextView)findViewById(R.id.synchronising_clients);
		progressbar = ((ProgressBar) findViewById(R.id.synchronising_progressbar));

		synchronising.setVisibility(View.VISIBLE);
		categArticles.setVisibility(View.VISIBLE);
		articles.setVisibility(View.VISIBLE);
		brands.setVisibility(View.VISIBLE);
		categClients.setVisibility(View.VISIBLE);
		clients.setVisibility(View.VISIBLE);
		progressbar.setVisibility(View.VISIBLE);

		categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles)+" : 0 / ?");
		articles.setText(CommonsCore.getResourceString(R.string.synced_articles)+" : 0 / ?");
		brands.setText(CommonsCore.getResourceString(R.string.synced_brands)+" : 0 / ?");
		categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients)+" : 0 / ?");
		clients.setText(CommonsCore.getResourceString(R.string.synced_clients)+" : 0 / ?");
	}

	@Override
	public void manageReceivedValues(int nbCategClients, int nbClients, int nbBrands, int nbCategArticles, int nbArticles) {

		// The label counts are read from the LMBSynchronisator singleton, not from the parameters,
		// which only feed the window below.
		categArticles.setText(CommonsCore.getResourceString(R.string.synced_categ_articles)+" : "+LMBSynchronisator.getInstance().getNbCategArticles()+" / "+ LMBSynchronisator.getInstance().getNbCategArticlesMax());
		articles.setText(CommonsCore.getResourceString(R.string.synced_articles)+" : "+LMBSynchronisator.getInstance().getNbArticles()+" / "+ LMBSynchronisator.getInstance().getNbArticlesMax());
		brands.setText(CommonsCore.getResourceString(R.string.synced_brands)+" : "+LMBSynchronisator.getInstance().getNbBrands()+" / "+ LMBSynchronisator.getInstance().getNbBrandsMax());
		categClients.setText(CommonsCore.getResourceString(R.string.synced_categ_clients)+" : "+LMBSynchronisator.getInstance().getNbCategClient()+" / "+ LMBSynchronisator.getInstance().getNbCategClientMax());
		clients.setText(CommonsCore.getResourceString(R.string.synced_clients)+" : "+LMBSynchronisator.getInstance().getNbClient()+" / "+ LMBSynchronisator.getInstance().getNbClientMax());

		// Same reordering as initMaxes: article categories, brands and articles first, then client
		// categories and clients.
		window.updateProgression(nbCategArticles, nbBrands, nbArticles, nbCategClients, nbClients);

		manageProgress();
	}

	/**
	 * Progress is the base (10, or 25 once the database is loaded) plus the synchroniser's share
	 * scaled by 0.75; the int cast truncates the sum, so 25 + 37.9 gives 62.
	 */
	private void manageProgress()
    {
		int progressBarValue = databaseCreated ? 25 : 10;
		progressBarValue = (int)(progressBarValue + LMBSynchronisator.getInstance().getSyncProgress(0.75f));
		progressbar.setProgress(progressBarValue);
	}

	/**
	 * Hides every sync view and closes the window before launchMain, which finishes the activity.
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
		window.close();
		launchMain();
	}

	/**
	 * Opens the first-start screen after the given delay, posted through a Handler on the calling
	 * thread's looper; request code 693 routes its 318 or 692 results back to onActivityResult.
	 */
	private void launchDemoActivity(long afterDelay)
	{
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Intent launchIntent = new Intent(PLauncher.this, RoverCashFirstStartActivity.class);
				startActivityForResult(launchIntent, 693);
				overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			}
		};
		handler.postDelayed(runnable, afterDelay);
	}

	private void launchMain() {
		((TextView) findViewById(R.id.launch_info_supp)).setText(CommonsCore.getResourceString(R.string.init_launch));
		// Outside demo mode, non-lite licenses go to PLogin; demo and lite go directly to the main
		// screen with a seller selected here.
		if(!RoverCashConfig.isDemoModeActivated() && !RoverCashLicense.getCurrentLicense().isRoverCashLite())
		{
			Intent mainIntent = new Intent(this, PLogin.class);
			startActivity(mainIntent);
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			finish();
		}
		else
		{
            if(RoverCashLicense.getCurrentLicense().isRoverCashLite() && !RoverCashConfig.isDemoModeActivated())
            {
                // Lite outside demo activates the first stored profile; this relies on at least
                // one profile existing, since get(0) on an empty list throws.
                RoverCashConfig.Profiles.setProfileActive(RoverCashConfig.Profiles.getAllProfiles(false).get(0));
            }

			List<LMVendeur> lstVendeurs = UIFront.getListOf(new LMBSimpleSelect(LMVendeur.class));
			ListVendeursHolder.getInstance().setList(lstVendeurs);
			LMVendeur vendeur;
			// With no stored sellers, ADMIN is added to the list and becomes current; otherwise
			// the first seller in the list is selected.
			if(lstVendeurs.isEmpty())
			{
				vendeur = LMBVendeur.ADMIN;
				lstVendeurs.add(vendeur);
			}
			else
			{
				vendeur = lstVendeurs.get(0);
			}
			ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());

			//On supprime tout cache entreprise et utilisateur
			EntrepriseCache.invalidateForAllProfiles();
			// Company and user caches are cleared so the main screen reloads them for the profile
			// that is now active.
			UserCache.getCache().invalidate();

			Intent mainIntent = new Intent(this, MainPhoneFragmentActivity.class);
			// The main screen is opened and the launcher then finishes.
			startActivityForResult(mainIntent, 693);
			overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
			finish();
		}
	}

	/**
	 * Shows the configuration-required popup and replaces any earlier one; closing or cancelling
	 * falls back to the demo after 100 ms, and validating opens the configuration screen that
	 * matches the license.
	 */
	private void showConfigMandatory()
	{
		if(showConfigMandatoryPopup != null)
			showConfigMandatoryPopup.dismiss();

		PhoneMessagePopup popup = new PhoneMessagePopup(this, CommonsCore.getResourceString(R.string.config_mandatory_title)+" : "+CommonsCore.getResourceString(R.string.config_mandatory_content), "", CommonsCore.getResourceString(R.string.config_mandatory_ok));
		popup.setOnCloseListener(new PhoneMessagePopup.OnMessagePopupCloseListener() {
			@Override
			public void onClose() {
				launchDemoActivity(100);
			}
		});
		popup.setOnValidateListener(new PhoneMessagePopup.OnMessagePopupValidatedListener() {
			@Override
			public void onValidated()
			{
                // The license decides the screen, and both options return under
                // CONFIG_REQUEST_CODE.
                if(RoverCashLicense.getCurrentLicense().isRoverCashLite())
                {
                    Intent launchIntent = new Intent(PLauncher.this, PhoneConfigInitLite.class);
                    startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
                }
				else
                {
                    Intent launchIntent = new Intent(PLauncher.this, ConfigInit.class);
                    startActivityForResult(launchIntent, CONFIG_REQUEST_CODE);
                }

			}
		});
		// Cancelling does the same as closing, so every exit other than validating leads to the
		// demo.
		popup.setOnCancelListener(new PhoneMessagePopup.OnMessagePopupCancelListener() {
			@Override
			public void onCancel() {
				launchDemoActivity(100);
			}
		});
		popup.show();

		showConfigMandatoryPopup = popup;
	}

}
