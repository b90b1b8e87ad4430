/*
 * Runs the smartphone login screen, where the user picks a profile, then a seller and a password,
 * before moving on to MainPhoneFragmentActivity. onCreate stops the sync of any profile already
 * active and then tries autologin. If autologin returns a profile and seller pair, the seller list
 * is fetched, that seller becomes current and launchMain runs at once; otherwise the profile
 * spinner is built. Choosing a profile makes it active right away and, except for the demo
 * profile, fills the seller spinner, whose choice writes the current seller id into
 * ListVendeursHolder. login() reads this shared state; the demo and Lite paths skip the password
 * and pick the seller themselves.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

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
import fr.zalritia.core.ui.spinners.BlackSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.LaunchCustomProcess;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PLogin extends Activity {

	/**
	 * profil lists profiles and login lists sellers, not a user name; in both adapters the prompt
	 * takes position 0, so item i of the backing list appears at spinner position i+1.
	 */
	private Spinner profil, login;
	private EditText pwd;
	private Button connect;
	private View help, pwdLost;

	private View.OnClickListener contactAssistance = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BrowserOpener.openToUri(PLogin.this, CommonsCore.getResourceString(R.string.assistance_url));
		}
	};

	/**
	 * An LMB profile opens its own app URL plus the password reset page, and a Lite profile opens
	 * the assistance URL. Any other selection, including null, shows the select-profile popup
	 * instead.
	 */
	private View.OnClickListener onPwdForgotten = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object selectedProfil = profil.getSelectedItem();

			if (selectedProfil != null && selectedProfil instanceof LMBProfile) {
				BrowserOpener.openToUri(PLogin.this,((LMBProfile)selectedProfil).getAppUrl() +
						"/site/__mdp_oublie.php");
			}
			else if (selectedProfil != null && selectedProfil instanceof LiteProfile) {
				BrowserOpener.openToUri(PLogin.this, CommonsCore.getResourceString(R.string.assistance_url));
			}
 			else {
				// Affiche un popup indiquant qu'il faut sélectionner
				PhoneMessagePopup popup = new PhoneMessagePopup(PLogin.this,
						CommonsCore.getResourceString(R.string.header_popup_erreur),
						CommonsCore.getResourceString(R.string.please_select_profil),
						CommonsCore.getResourceString(R.string.bouton_corriger));
				popup.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_login_activity);

		// Whatever profile was active stops syncing while this screen is shown; startSync is only
		// called again after a successful login.
		RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
		if (activeProfile != null) {
			activeProfile.stopSync();
		}

		LaunchCustomProcess.init(PLogin.this);

		TextView copyright = ((TextView)findViewById(R.id.copyright));
		// Only the literal placeholder YYYY in the layout text is replaced by the current calendar
		// year, so a text without it is left unchanged.
		copyright.setText(copyright.getText().toString().replace("YYYY", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

		profil = (Spinner) findViewById(R.id.profil);
		login = (Spinner) findViewById(R.id.login);
		pwd = (EditText) findViewById(R.id.password);
		pwdLost = findViewById(R.id.pwd_lost);
		connect = (Button) findViewById(R.id.connect);

		// Any editor action on the password field, such as Done or Enter, runs the same login() as
		// the button, and returning true consumes the event.
		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				login();
				return true;
			}
		});

		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		findViewById(R.id.help).setOnClickListener(contactAssistance);

		pwdLost.setOnClickListener(onPwdForgotten);

		// Seller and password stay hidden until a non-demo profile is chosen; initVendeurSpinner
		// makes them visible.
		login.setVisibility(View.INVISIBLE);
		pwd.setVisibility(View.INVISIBLE);

		// autologin yields a profile and seller pair, or null. The profile is made active before
		// the seller list is fetched, and when no seller is found the screen falls back to manual
		// profile choice.
		final LMBPair<LMBProfile, LMVendeur> autoLoginResult = RoverCashConfig.Login.autologin(PLogin.this);
		if (autoLoginResult != null) {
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
					launchMain();
				}
			}, LMVendeur.class);


		}
		else {
			initProfilSpinner();
		}
	}

	/**
	 * Handles four cases in order: no profile chosen shows a popup, the demo profile, a Lite
	 * profile under a Lite license, and otherwise a password check for the chosen seller.
	 */
	private void login() {
		final Object selectedProfil = profil.getSelectedItem();

		// instanceof is false for null and for the prompt entry, so both of these end up at the
		// popup.
		if (!(selectedProfil instanceof RoverCashProfile)) {
			// Affiche un popup indiquant qu'il faut sélectionner
			PhoneMessagePopup popup = new PhoneMessagePopup(PLogin.this,
					CommonsCore.getResourceString(R.string.header_popup_erreur),
					CommonsCore.getResourceString(R.string.please_select_profil),
					CommonsCore.getResourceString(R.string.bouton_corriger));
			popup.show();
		}
		else if (((RoverCashProfile)selectedProfil).isSameAs(RoverCashProfile.DEMO_PROFILE)) {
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
					}
					else {
						vendeur = result.get(0);
					}
					ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
					RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
					launchMain();

				}
			}, LMVendeur.class);

		}
		else if (RoverCashLicense.getCurrentLicense().isRoverCashLite() && selectedProfil instanceof LiteProfile) {
			RoverCashConfig.Profiles.setProfileActive((LiteProfile)selectedProfil);

			MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
				@Override
				public void onNothingFound() {
					callback(new ArrayList<LMVendeur>(0));
				}

				@Override
				public void callback(List<LMVendeur> result) {
					ListVendeursHolder.getInstance().setList(result);
					ListVendeursHolder.getInstance().setCurrentId(result.get(0).getKeyValue());
					launchMain();
				}
			}, LMVendeur.class);
		}
		else {
			// Full login, which needs a real seller row rather than the prompt.
			final Object selectedVendeur = login.getSelectedItem();
			if(!(selectedVendeur instanceof LMVendeur)){
				// Affiche un popup indiquant qu'il faut sélectionner un vendeur
				PhoneMessagePopup popup = new PhoneMessagePopup(PLogin.this,
						CommonsCore.getResourceString(R.string.header_popup_erreur),
						CommonsCore.getResourceString(R.string.please_select_vendor),
						CommonsCore.getResourceString(R.string.bouton_corriger));
				popup.show();
			}
			else {
				final LMVendeur selectedVendeurCasted = (LMVendeur) selectedVendeur;
				String pwd_txt = PLogin.this.pwd.getText().toString();

				// The password is checked against the holder's current id, which the seller
				// spinner listener set, and not against selectedVendeur directly; the id is then
				// set again from the selection on success.
				final RoverCashConfig.Login.LoginResult result = RoverCashConfig.Login.login(PLogin.this,
						RoverCashConfig.Profiles.getActiveProfile(),
						ListVendeursHolder.getInstance().getCurrentId(),
						pwd_txt);

				// On OK the same steps as launchMain follow: keyboard hidden, caches cleared,
				// current document dropped, sync started on the active profile, main screen opened
				// with a fade, and this activity finished.
				if (result == RoverCashConfig.Login.LoginResult.OK) {
					KeyboardUtils.hideKeyboard(PLogin.this, pwd);

					ListVendeursHolder.getInstance().setCurrentId(selectedVendeurCasted.getKeyValue());

					EntrepriseCache.invalidateForAllProfiles();
					UserCache.getCache().invalidate();
					CurrentDocumentHolder.getInstance().dropCurrentDocument();

					RoverCashConfig.Profiles.getActiveProfile().startSync();

					Intent myIntent = new Intent(PLogin.this, MainPhoneFragmentActivity.class);
					PLogin.this.startActivity(myIntent);
					overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);

					PLogin.this.finish();
				} else {
					// On a failed login the toast is placed at the password field's absolute left
					// and top, and the screen stays open for another try.
					ToastPopup popup = new ToastPopup(PLogin.this, CommonsCore.getResourceString(R.string.invalid_pwd));
					popup.setToastPosition(UiUtils.getAbsoluteLeft(pwd), UiUtils.getAbsoluteTop(pwd));
					popup.show();
				}
			}
		}
	}

	/**
	 * Builds the profile spinner from the sorted profile list and preselects the active profile if
	 * there is one.
	 */
	private void initProfilSpinner() {
		final List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(true);
		RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();

		// Sorting is by lowercased toString, so "alpha" sorts before "Beta".
		Collections.sort(profiles, new Comparator<RoverCashProfile>() {
			@Override
			public int compare(RoverCashProfile profile1, RoverCashProfile profile2) {
				return StringUtils.lowerCase(profile1.toString()).compareTo(StringUtils.lowerCase(profile2.toString()));
			}
		});

		// When no profile matches, selected stays -1 and the spinner keeps the prompt. The loop
		// does not break, so the last matching profile's index wins.
		int selected = -1;
		if (activeProfile != null) {
			for(RoverCashProfile make : profiles) {
				if(make.isSameAs(activeProfile))
					selected=profiles.indexOf(make);
			}
		}

		String prompter = CommonsCore.getResourceString(R.string.select_profil);
		profil.setPrompt(prompter);
		profil.setAdapter(new BlackSpinnerAdapter(prompter, profiles.toArray()));
		// La position 0 du spinner est occupée par le prompt
		if (selected != -1)
			profil.setSelection(selected + 1);
		// Position p above 0 maps to profiles.get(p-1), which is made active at once. Position 0
		// (the prompt) unselects the active profile and hides the seller and password fields.
		profil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
				if(position > 0) {
					RoverCashProfile profilSelected = profiles.get(position-1);
					RoverCashConfig.Profiles.setProfileActive(profilSelected);
					if (profilSelected.isSameAs(RoverCashProfile.DEMO_PROFILE)) {
						login.setVisibility(View.INVISIBLE);
						pwd.setVisibility(View.INVISIBLE);
					}
					else
						initVendeurSpinner();
				}
				else {
					RoverCashConfig.Profiles.unselectActiveProfile();
					login.setVisibility(View.INVISIBLE);
					pwd.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fetches the sellers asynchronously; when none are found it is given an empty list, so the
	 * spinner then shows only its prompt.
	 */
	private void initVendeurSpinner() {
		MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {

			@Override
			public void onNothingFound() {
				callback(new ArrayList<LMVendeur>(0));
			}

			@Override
			public void callback(List<LMVendeur> vendeurs) {
					login.setVisibility(View.VISIBLE);
					pwd.setVisibility(View.VISIBLE);

					String prompter = CommonsCore.getResourceString(R.string.select_vendor);
					login.setPrompt(prompter);

					// Sellers are sorted the same case-insensitive way as profiles.
					Collections.sort(vendeurs, new Comparator<LMVendeur>() {
						@Override
						public int compare(LMVendeur vendeur1, LMVendeur vendeur2) {
							return StringUtils.lowerCase(vendeur1.toString()).compareTo(StringUtils.lowerCase(vendeur2.toString()));
						}
					});

					login.setAdapter(new BlackSpinnerAdapter(prompter, vendeurs.toArray()));
					// The holder gets this same sorted list, so holder index position-1 matches
					// the spinner row that was picked.
					ListVendeursHolder.getInstance().setList(vendeurs);
					login.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
							if (position > 0) {
								LMVendeur vendeurSelected = ListVendeursHolder.getInstance().get(position-1);
								ListVendeursHolder.getInstance().setCurrentId(vendeurSelected.getKeyValue());
							} else {
								// -1L marks that no seller is chosen when the prompt row is
								// selected.
								ListVendeursHolder.getInstance().setCurrentId(-1L);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
			}
		}, LMVendeur.class);
	}



	/**
	 * Assumes an active profile has already been set, because startSync is called on it without a
	 * null check. The enterprise and user caches are cleared and the current document dropped
	 * before the main screen opens.
	 */
	private void launchMain() {
		KeyboardUtils.hideKeyboard(PLogin.this, pwd);

		EntrepriseCache.invalidateForAllProfiles();
		UserCache.getCache().invalidate();
		CurrentDocumentHolder.getInstance().dropCurrentDocument();

		RoverCashConfig.Profiles.getActiveProfile().startSync();

		Intent myIntent = new Intent(PLogin.this, MainPhoneFragmentActivity.class);
		PLogin.this.startActivity(myIntent);
		overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
		PLogin.this.finish();

	}

}
