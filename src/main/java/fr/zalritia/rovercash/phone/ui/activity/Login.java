/*
 * Drives the login screen of the phone app. On creation it stops syncing on any active profile and
 * then tries an automatic login, falling back to a profile spinner when that fails. Choosing a
 * profile makes it the active one in RoverCashConfig and, unless it is the demo profile, loads the
 * vendor spinner. login() then either opens the app directly (demo or Lite profile) or checks the
 * typed password for the chosen vendor. The chosen vendor list and current vendor id are shared
 * through the ListVendeursHolder singleton. Every successful path clears the caches, drops the
 * current document and restarts sync before the next activity starts.
 */
package fr.zalritia.rovercash.phone.ui.activity;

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
import fr.zalritia.core.ui.LMBSpinnerAdapter;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBPair;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.LaunchCustomProcess;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Activity holding the profile and vendor spinners, the password field and the help link.
 */
public class Login extends Activity {
    private Button validate;
    /**
     * Despite its name, this spinner lists LMVendeur vendors, with a prompt row at position 0.
     */
    private Spinner login;
    private TextView help;
    private EditText password;
    private Spinner profil;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_lmb_activity_login);
        // Sync on the previously active profile is stopped here. launchMain or a successful
        // password login restarts sync on whichever profile ends up active.
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if (activeProfile != null) {
            activeProfile.stopSync();
        }
        LaunchCustomProcess.init(this);

        TextView copyright = (TextView) findViewById(R.id.copyright);
        // Replaces the literal YYYY placeholder in the layout text with the current four-digit
        // year taken from the device calendar.
        copyright.setText(copyright.getText().toString().replace("YYYY", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        help = (TextView) findViewById(R.id.help);
        profil = (Spinner) findViewById(R.id.profil);
        login = (Spinner) findViewById(R.id.login);
        password = (EditText) findViewById(R.id.password);
        validate = (Button) findViewById(R.id.validate);

        // Any editor action on the password field, whatever its actionId, runs login(). Returning
        // true consumes the event.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                login();
                return true;
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                help();
            }
        });

        // The vendor spinner and password stay hidden until a non-demo profile is chosen;
        // initVendeurSpinner makes them visible again.
        login.setVisibility(View.INVISIBLE);
        password.setVisibility(View.INVISIBLE);

        // autologin yields a pair of profile and vendor, or null when there is nothing to log in
        // with. In that case the user picks manually from the profile spinner.
        final LMBPair<LMBProfile, LMVendeur> autoLoginResult = RoverCashConfig.Login.autologin(Login.this);
        if(autoLoginResult != null){

            // The profile is made active before the vendor list is requested. launchMain later
            // calls startSync on getActiveProfile(), so that profile must not be null.
            RoverCashConfig.Profiles.setProfileActive(autoLoginResult.first);
            MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
                @Override
                public void onNothingFound() {
                    // If no vendor is found, the automatic login is abandoned and the manual
                    // profile spinner is shown instead.
                    initProfilSpinner();
                }

                @Override
                public void callback(final List<LMVendeur> result) {
                    ListVendeursHolder.getInstance().setList(result);
                    // The current vendor is the one returned by autologin, not the first entry of
                    // the fetched list.
                    ListVendeursHolder.getInstance().setCurrentId(autoLoginResult.second.getKeyValue());
                    launchMain();
                }
            }, LMVendeur.class);

        }else {
            initProfilSpinner();
        }

    }

    /**
     * Shows a two-line popup (assistance, forgotten password) anchored at the absolute position of
     * the help text.
     */
    private void help() {
        TrackingPopupLink assistance = new TrackingPopupLink() {
            @Override
            public void onClick() {
                BrowserOpener.openToUri(Login.this, CommonsCore.getResourceString(R.string.assistance_url));
            }
        };

        TrackingPopupLink mdpOublie = new TrackingPopupLink() {
            @Override
            public void onClick() {
                // The forgotten-password target depends on the selected profile type. An
                // LMBProfile opens its own app URL plus a fixed page path, and a LiteProfile opens
                // the generic assistance URL. Anything else, such as no selection, shows the
                // select-profile message.
                Object profile = profil.getSelectedItem();
                if(profile != null && profile instanceof LMBProfile){
                    BrowserOpener.openToUri(Login.this, ((LMBProfile) profile).getAppUrl() + "/site/__mdp_oublie.php");
                }else if(profile != null && profile instanceof LiteProfile){
                    BrowserOpener.openToUri(Login.this, CommonsCore.getResourceString(R.string.assistance_url));
                }else{
                    MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_profil));
                    popup.show();
                }
            }
        };


        TrackingPopupLine assistanceLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.assistance), getResources().getDrawable(R.drawable.arrow_white), assistance);
        TrackingPopupLine mdpOublieLine = new TrackingPopupLine(CommonsCore.getResourceString(R.string.mdp_oublie), getResources().getDrawable(R.drawable.arrow_white), mdpOublie);

        List<TrackingPopupLine> popupLines = new ArrayList<>(2);
        popupLines.add(assistanceLine);
        popupLines.add(mdpOublieLine);
        TrackingPopup popup = new TrackingPopup(popupLines);
        // alertDialogAt is given top before left. ToastPopup.setToastPosition at the password
        // field takes left before top.
        popup.alertDialogAt(Login.this, UiUtils.getAbsoluteTop(help), UiUtils.getAbsoluteLeft(help));
    }

    /**
     * Checks the selected profile in order: no RoverCashProfile, then the demo profile, then a
     * Lite profile under a Lite license, and finally the password check for a normal profile.
     */
    private void login() {
        Object selectedProfil = profil.getSelectedItem();
        // Any selection that is not a RoverCashProfile, including null, stops here with the
        // select-profile message.
        if (selectedProfil instanceof RoverCashProfile == false){
            MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_profil));
            popup.show();
        } else if(((RoverCashProfile) selectedProfil).isSameAs(RoverCashProfile.DEMO_PROFILE)){
            MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
                @Override
                public void onNothingFound() {
                    // An empty result is sent through callback with an empty list, so the demo
                    // path still builds a vendor.
                    callback(new ArrayList<LMVendeur>(0));
                }

                @Override
                public void callback(final List<LMVendeur> result) {
                    ListVendeursHolder.getInstance().setList(result);
                    LMVendeur vendeur;
                    // With no vendors, a synthetic vendor with key 1 is appended and chosen.
                    // Otherwise the first vendor in the returned order is used.
                    if(result.isEmpty()){
                        // Aucun vendeur, on en ajoute un seul à la liste (id = 1)
                        vendeur = (LMVendeur) new LMVendeur().setKeyValue(1L);
                        result.add(vendeur);
                    }else{
                        // On prend le premier de la liste
                        vendeur = result.get(0);
                    }
                    ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
                    // The demo profile is made active only after the current vendor id is set, and
                    // just before launchMain starts sync on it.
                    RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
                    launchMain();
                }
            }, LMVendeur.class);

        } else if(RoverCashLicense.getCurrentLicense().isRoverCashLite() && selectedProfil instanceof LiteProfile ){
            RoverCashConfig.Profiles.setProfileActive((LiteProfile) selectedProfil);
            MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
                @Override
                public void onNothingFound() {
                    callback(new ArrayList<LMVendeur>(0));
                }

                @Override
                public void callback(final List<LMVendeur> result) {
                    ListVendeursHolder.getInstance().setList(result);
                    ListVendeursHolder.getInstance().setCurrentId(result.get(0).getKeyValue());
                    launchMain();
                }
            }, LMVendeur.class);
        }else{
            // Normal profiles need a vendor picked in the vendor spinner; the prompt row or no
            // selection shows the select-vendor message.
            Object selectedVendeur = login.getSelectedItem();
            if (selectedVendeur instanceof LMVendeur == false){
                MessagePopup popup = new MessagePopup(Login.this, CommonsCore.getResourceString(R.string.please_select_vendor));
                popup.show();
            }else{
                LMVendeur vendeur = (LMVendeur) selectedVendeur;
                String password = this.password.getText().toString();
                // The password is checked against the active profile, set by the profile spinner
                // listener, and the current id in ListVendeursHolder, which the vendor spinner
                // listener updates on each selection.
                RoverCashConfig.Login.LoginResult loginResult = RoverCashConfig.Login.login(Login.this, RoverCashConfig.Profiles.getActiveProfile(), ListVendeursHolder.getInstance().getCurrentId(), password);
                // Only LoginResult.OK counts as success. Any other result shows an
                // invalid-password toast placed at the password field.
                if(loginResult == RoverCashConfig.Login.LoginResult.OK){
                    KeyboardUtils.hideKeyboard(Login.this, this.password);
                    ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
                    // Securité : On nettoie les caches quoi qu'il arrive
                    EntrepriseCache.invalidateForAllProfiles();
                    UserCache.getCache().invalidate();
                    CurrentDocumentHolder.getInstance().dropCurrentDocument();
                    // Sync restarts on the now active profile. Unlike launchMain, this path opens
                    // Accueil and does not call finish(), so Login stays on the back stack.
                    RoverCashConfig.Profiles.getActiveProfile().startSync();
                    Intent intent = new Intent(Login.this, Accueil.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
                }else{
                    ToastPopup popup = new ToastPopup(Login.this, CommonsCore.getResourceString(R.string.invalid_pwd));
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(this.password), UiUtils.getAbsoluteTop(this.password));
                    popup.show();
                }
            }
        }
    }

    /**
     * Fills the profile spinner with all profiles from getAllProfiles(true), sorted, and
     * preselects the active profile if there is one.
     */
    private void initProfilSpinner() {
        final List<RoverCashProfile> profiles = RoverCashConfig.Profiles.getAllProfiles(true);

        final RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();

        // Sorts by lower-cased toString, so "beta" and "Alpha" order as Alpha, beta regardless of
        // case.
        Collections.sort(profiles, new Comparator<RoverCashProfile>() {
            @Override
            public int compare(RoverCashProfile profile1, RoverCashProfile profile2) {
                return StringUtils.lowerCase(profile1.toString()).compareTo(StringUtils.lowerCase(profile2.toString()));
            }
        });


        // Finds the sorted position of the active profile. The loop keeps the last match, and -1
        // means no active profile or no match.
        int index = -1;
        if(activeProfile != null){
            for (RoverCashProfile item : profiles) {
                if (item.isSameAs(activeProfile)) {
                    index = profiles.indexOf(item);
                }
            }
        }


        String promter = CommonsCore.getResourceString(R.string.select_profil);
        profil.setPrompt(promter);
        profil.setAdapter(new LMBSpinnerAdapter(promter, profiles.toArray()));
        if(index != -1) {
            // The adapter puts the prompt at position 0, so sorted index 2 becomes spinner
            // position 3.
            profil.setSelection(index + 1);
        }
        profil.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions above 0 map to profiles.get(position - 1), which becomes active.
                if(position > 0) {
                    RoverCashProfile selectedProfile = profiles.get(position - 1);
                    RoverCashConfig.Profiles.setProfileActive(selectedProfile);
                    // A demo profile needs neither a vendor nor a password, so both fields are
                    // hidden; any other profile loads its vendors.
                    if(selectedProfile.isSameAs(RoverCashProfile.DEMO_PROFILE)){
                        login.setVisibility(View.INVISIBLE);
                        password.setVisibility(View.INVISIBLE);
                    }else {
                        initVendeurSpinner();
                    }
                }else{
                    // The prompt row clears the active profile and hides the vendor and password
                    // fields.
                    RoverCashConfig.Profiles.unselectActiveProfile();
                    login.setVisibility(View.INVISIBLE);
                    password.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Requests the vendor list, shows the vendor and password fields, and fills the vendor spinner
     * with the vendors sorted by name.
     */
    private void initVendeurSpinner() {
        MetaFront.getListOf(new LMBRequestListCallback<LMVendeur>() {
            @Override
            public void onNothingFound() {
                // No vendors still shows the fields, with an empty spinner holding only the
                // prompt.
                callback(new ArrayList<LMVendeur>(0));
            }

            @Override
            public void callback(final List<LMVendeur> vendeurs) {
                login.setVisibility(View.VISIBLE);
                password.setVisibility(View.VISIBLE);

                String promter = CommonsCore.getResourceString(R.string.select_vendor);
                login.setPrompt(promter);

                // Vendors are sorted case-insensitively by toString, in the same way as the
                // profiles.
                Collections.sort(vendeurs, new Comparator<LMVendeur>() {
                    @Override
                    public int compare(LMVendeur vendeur1, LMVendeur vendeur2) {
                        return StringUtils.lowerCase(vendeur1.toString()).compareTo(StringUtils.lowerCase(vendeur2.toString()));
                    }
                });

                login.setAdapter(new LMBSpinnerAdapter(promter, vendeurs.toArray()));
                // The holder gets the same sorted list the adapter uses, so position - 1 in the
                // listener points to the displayed vendor.
                ListVendeursHolder.getInstance().setList(vendeurs);
                login.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(position > 0) {
                            LMVendeur vendeur = ListVendeursHolder.getInstance().get(position - 1);
                            ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
                        }else{
                            // -1 marks that no vendor is selected while the prompt row is shown.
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
     * Shared finish of the demo, Lite and auto-login paths. It hides the keyboard, clears the
     * enterprise and user caches and the current document, then starts sync on the active profile.
     * It opens the phone main activity and calls finish() so Back does not return to Login.
     */
    private void launchMain() {
        KeyboardUtils.hideKeyboard(Login.this, this.password);
        // Securité : On nettoie les caches quoi qu'il arrive
        EntrepriseCache.invalidateForAllProfiles();
        UserCache.getCache().invalidate();
        CurrentDocumentHolder.getInstance().dropCurrentDocument();
        // Each caller sets an active profile before calling launchMain, so getActiveProfile()
        // returns that profile here.
        RoverCashConfig.Profiles.getActiveProfile().startSync();
        Intent intent = new Intent(Login.this, MainPhoneFragmentActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        finish();
    }

}
