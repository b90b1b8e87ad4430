/*
 * Entry activity that chooses a profile and a vendor, then opens the Accueil screen. onCreate
 * stops any running sync, then either completes an automatic login (loading the vendor list and
 * going straight to Accueil) or builds the profile spinner. Picking a profile makes it active and,
 * unless it is the demo profile or the licence is Lite, loads the vendor spinner and shows the
 * password field. The login button branches on the selected profile: demo and Lite profiles enter
 * without a password, while others go through RoverCashConfig.Login.login for the holder's current
 * vendor. launchAccueil clears caches and the current document, restarts sync and finishes.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.profile.LiteProfile;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestListCallback;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.ui.LMBSpinnerAdapter;
import fr.zalritia.core.ui.spinners.LMBStdSpinnerAdapter;
import fr.zalritia.core.ui.typeface.TypefaceTextView;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.LaunchCustomProcess;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Login extends Activity{

	// DATAS
	private Context context;
	// WIDGETS
	private EditText userPassword;
	/**
	 * Vendor picker, kept invisible until a profile that needs a vendor and password is selected;
	 * the listener treats position 0 as a prompt row, so real vendors start at position 1.
	 */
	private Spinner userSpinner;
	/**
	 * Profile picker; the listener treats position 0 as the prompt or unselect row and maps
	 * position p to the sorted profiles list at p - 1.
	 */
	private Spinner profil;
	private Button button;
	// LABELS
	private TypefaceTextView assistance;
	/**
	 * Opens a password recovery page chosen by the selected profile's type.
	 */
	private TypefaceTextView forgotten_pwd;

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		setContentView(R.layout.activity_main);
		// Sync of the previously active profile is stopped here and restarted only in
		// launchAccueil, once a login path succeeds.
		RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
		if(activeProfile != null){
			activeProfile.stopSync();
		}
		LaunchCustomProcess.init(this);
		context = this;
		TextView copyright = (TextView) findViewById(R.id.textView5);
		copyright.setText(copyright.getText().toString().replace("YYYY", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		forgotten_pwd = (TypefaceTextView) findViewById(R.id.forgotten_pwd);
		forgotten_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object profile = profil.getSelectedItem();
				// An LMBProfile gets its own app URL plus the recovery path, and a LiteProfile
				// gets the shared assistance URL. No selection, or any other type, shows a prompt
				// to choose a profile.
				if (profile != null && profile instanceof LMBProfile) {
					LMBProfile lmProfile = (LMBProfile) profile;
					BrowserOpener.openToUri(Login.this, lmProfile.getAppUrl() + "/site/__mdp_oublie.php");
				} else if (profile != null && profile instanceof LiteProfile) {
					BrowserOpener.openToUri(Login.this, CommonsCore.getResourceString(R.string.assistance_url));
				} else {
					MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_profil));
					popup.show();
				}
			}
		});

		TextView version = (TextView) findViewById(R.id.version);
		version.setText(CommonsCore.getResourceString(R.string.welcome)+" "+ AndroidUtils.getAppVersionName(context)+CommonsCore.getResourceString(R.string.version_name));

		assistance = (TypefaceTextView) findViewById(R.id.assistance);
		assistance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BrowserOpener.openToUri(context, CommonsCore.getResourceString(R.string.assistance_url));
			}
		});

		button = (Button) findViewById(R.id.buttonConnexion);
		button.setOnClickListener(login);
		userSpinner = (Spinner) findViewById(R.id.spinner1);
		userPassword = (EditText) findViewById(R.id.userPassword);
		userPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				login.onClick(button);
				return true;
			}
		});

		// Hidden from the start; only initVendeursSpinner makes them visible.
		userSpinner.setVisibility(View.INVISIBLE);
		userPassword.setVisibility(View.INVISIBLE);
		profil = (Spinner) findViewById(R.id.profil);
		// When autologin yields a profile and vendor pair, the profile is activated and the vendor
		// list is fetched, so the holder can point at the autologged vendor before Accueil opens.
		// If no vendors are found, or autologin returns null, the user gets the normal profile
		// spinner instead.
		LMBPair<LMBProfile, LMVendeur> autoLoginResult = RoverCashConfig.Login.autologin(Login.this);
		if(autoLoginResult != null){
			RoverCashConfig.Profiles.setProfileActive(autoLoginResult.first);
			MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
				@Override
				public void onNothingFound() {
					initProfilSpinner();
				}

				@Override
				public void callback(List<LMVendeur> result) {
					ListVendeursHolder.getInstance().setList(result);
					ListVendeursHolder.getInstance().setCurrentId(autoLoginResult.second.getKeyValue());
					launchAccueil();
				}
			}, LMVendeur.class);
		} else {
			initProfilSpinner();
		}
	}

	private void initProfilSpinner() {
		final List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(true);
		final RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
		// Sorts by lower-cased toString, so names order case-insensitively; for example, alpha
		// comes before Beta.
		Collections.sort(profiles, new Comparator<RoverCashProfile>() {
			@Override
			public int compare(RoverCashProfile lhs, RoverCashProfile rhs) {
				return StringUtils.lowerCase(lhs.toString()).compareTo(StringUtils.lowerCase(rhs.toString()));
			}
		});
		// Index of the active profile within the sorted list, found with isSameAs; if several
		// profiles match, the last one wins, and -1 means none matched.
		int indexProfile = -1;
		if(activeProfile != null){
			for(RoverCashProfile profil : profiles){
				if(profil.isSameAs(activeProfile)){
					indexProfile = profiles.indexOf(profil);
				}
			}
		}
		final String promter = CommonsCore.getResourceString(R.string.select_profil);
		String unselect = CommonsCore.getResourceString(R.string.unselect);
		profil.setPrompt(promter);
		profil.setAdapter(new LMBStdSpinnerAdapter(promter, unselect, profiles));
		// Shifted by one to skip the leading non-profile row; for example, sorted index 2 becomes
		// spinner position 3.
		if(indexProfile != -1){
			profil.setSelection(indexProfile+1);
		}
		profil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each real choice becomes the active profile at once, before any login; position
				// 0 clears the active profile and hides the vendor fields.
				if (position > 0) {
					RoverCashProfile selectedProfile = profiles.get(position - 1);
					RoverCashConfig.Profiles.setProfileActive( selectedProfile );
					// The demo profile and a Lite licence need no vendor or password here, so the
					// fields stay hidden and the login button handles both cases.
					if(selectedProfile.isSameAs(RoverCashProfile.DEMO_PROFILE)) {
						userSpinner.setVisibility(View.INVISIBLE);
						userPassword.setVisibility(View.INVISIBLE);
					} else if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
						userSpinner.setVisibility(View.INVISIBLE);
						userPassword.setVisibility(View.INVISIBLE);
					} else{
						initVendeursSpinner();
					}
				} else {
					RoverCashConfig.Profiles.unselectActiveProfile();
					userSpinner.setVisibility(View.INVISIBLE);
					userPassword.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Fetches vendors through MetaFront and fills the vendor spinner; an empty result is routed
	 * through the same callback as an empty list.
	 */
	private void initVendeursSpinner() {
		MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
			@Override
			public void onNothingFound() {
				callback(new ArrayList<LMVendeur>(0));
			}

			@Override
			public void callback(List<LMVendeur> result) {
				ListVendeursHolder.getInstance().setList(result);
				// Array copy of the holder list in holder order, so spinner position p, counted
				// after the prompt row, is holder index p - 1.
				LMVendeur[] users = new LMVendeur[ListVendeursHolder.getInstance().getList().size()];
				for( int i=0; i<ListVendeursHolder.getInstance().getList().size(); i++ ){
					users[i] = ListVendeursHolder.getInstance().get( i );
				}

				final String promter = CommonsCore.getResourceString(R.string.select_vendor);
				userSpinner.setPrompt(promter);
				userSpinner.setAdapter(new LMBSpinnerAdapter(promter, users));
				userSpinner.setVisibility(View.VISIBLE);
				userPassword.setVisibility(View.VISIBLE);

				userSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
						// Position 1 selects holder index 0, and the prompt row resets the current
						// id to -1L.
						if(position > 0) {
							LMVendeur vendeur = ListVendeursHolder.getInstance().get(position - 1);
							ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
						} else {
							ListVendeursHolder.getInstance().setCurrentId(-1L);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});
			}
		}, LMVendeur.class);
	}


	private View.OnClickListener login = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Anything that is not a RoverCashProfile, including the prompt row or no selection at
			// all, shows a popup asking to select a profile.
			Object selectedProfil = profil.getSelectedItem();
			if (!(selectedProfil instanceof RoverCashProfile)) {
				MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_profil));
				popup.show();
			} else if(((RoverCashProfile)selectedProfil).isSameAs(RoverCashProfile.DEMO_PROFILE)) {
				// Demo login loads the vendors, or falls back to a new vendor with key 1 when none
				// exist, then makes the first vendor current. It activates the demo profile and
				// opens Accueil without checking a password.
				MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
					@Override
					public void onNothingFound() {
						callback(new ArrayList<LMVendeur>(0));
					}

					@Override
					public void callback(List<LMVendeur> result) {
						ListVendeursHolder.getInstance().setList(result);
						LMVendeur vendeur;
						if(result.isEmpty()) {
							vendeur = (LMVendeur) new LMVendeur().setKeyValue(1L);
							result.add(vendeur);
						} else {
							vendeur = result.get(0);
						}
						ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
						RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
						launchAccueil();
					}
				}, LMVendeur.class);
			} else if(RoverCashLicense.getCurrentLicense().isRoverCashLite() && selectedProfil instanceof LiteProfile) {
				// With a Lite licence and a LiteProfile selected, the profile is activated and the
				// first fetched vendor becomes current, again without a password.
				RoverCashConfig.Profiles.setProfileActive((LiteProfile) selectedProfil);
				MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
					@Override
					public void onNothingFound() {
						callback(new ArrayList<LMVendeur>(0));
					}

					@Override
					public void callback(List<LMVendeur> result) {
						ListVendeursHolder.getInstance().setList(result);
						ListVendeursHolder.getInstance().setCurrentId(result.get(0).getKeyValue());
						launchAccueil();
					}
				}, LMVendeur.class);
			} else {

				// Standard login runs only when the vendor list is non-empty; with an empty list
				// the button does nothing. The holder's current vendor, set through the vendor
				// spinner, is the account checked against the typed password.
				if( !ListVendeursHolder.getInstance().getList().isEmpty() ){
					if( ListVendeursHolder.getInstance().getCurrent() == null ){
						MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_vendor));
						popup.show();
					} else {
						String password = userPassword.getText().toString();
						RoverCashConfig.Login.LoginResult loginResult = RoverCashConfig.Login.login(Login.this, RoverCashConfig.Profiles.getActiveProfile(), ListVendeursHolder.getInstance().getCurrentId(), password);

						// On failure the toast is anchored at the password field's absolute
						// position, and the field keeps its text.
						if (loginResult == RoverCashConfig.Login.LoginResult.OK) {
							launchAccueil();
						} else {
							ToastPopup popup = new ToastPopup(Login.this.context, CommonsCore.getResourceString(R.string.invalid_pwd));
							popup.setToastPosition(UiUtils.getAbsoluteLeft(userPassword), UiUtils.getAbsoluteTop(userPassword));
							popup.show();
						}
					}
				}
			}
		}
	};

	/**
	 * Common exit for every successful login path. It hides the keyboard, invalidates the
	 * enterprise caches for all profiles and the user cache, and drops any open document. It then
	 * restarts sync of the now active profile, opens Accueil and finishes, so Back does not return
	 * to Login.
	 */
	private void launchAccueil(){
		KeyboardUtils.hideKeyboard(Login.this, userPassword);
		EntrepriseCache.invalidateForAllProfiles();
		UserCache.getCache().invalidate();
		CurrentDocumentHolder.getInstance().dropCurrentDocument();
		RoverCashConfig.Profiles.getActiveProfile().startSync();

		Intent intent = new Intent(context, Accueil.class);
		startActivity(intent);

		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

		finish();
	}
}
