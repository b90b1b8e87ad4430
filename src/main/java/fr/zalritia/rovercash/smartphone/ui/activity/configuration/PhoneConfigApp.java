/*
 * Manages the app's connection profiles: it lists every profile with its technical details, lets
 * the user switch, delete or open a profile, connect a new one, start demo mode, or wipe all local
 * data. The profile rows are built from RoverCashConfig.Profiles both when the content view is
 * created and again on every onResume, and the shared profiles field keeps the latest list for the
 * toggle listeners. Most destructive actions follow the same order: stop the EDI service or the
 * active profile's sync, change the profile selection, clear stored data, then restart the app
 * through CommonsCore.restartApp. Every user choice first passes through a yes/no, input or
 * message popup, and the work runs in that popup's callback.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.animation.ToggleButtonAnimation;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.sending.LMBModelFileGenerationTask;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.EntrepriseSyncActivityPortrait;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneInputPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PhoneConfigApp extends LMBPhoneActivity {

    /**
     * Request code for the company sync screen started by onConnectApp; Android returns that
     * screen's result tagged with this value.
     */
    public static final int REQUEST_NEW_ENTREPRISE = 149;

    /**
     * Holds one inflated row per profile; getContentLayout must set it before onResume, which
     * empties and refills it.
     */
    private LinearLayout contenair;

    private View newApp;

    private EditText newUrl;
    private EditText newCode;

    /**
     * Kept as a field so reset can detach its click listener and show progress text while the
     * reset runs.
     */
    private TextView resetApp;

    /**
     * Profiles from the last list build; the toggle listener reads its size to refuse a switch
     * when this is the only profile and demo mode is off.
     */
    private List<RoverCashProfile> profiles;

    private View.OnClickListener startDemo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If demo mode is already on, a message is shown and nothing changes; otherwise
            // activation waits for the user to confirm.
            if(RoverCashConfig.isDemoModeActivated()){
                PhoneMessagePopup messagePopup = new PhoneMessagePopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.demo_already_activated));
                messagePopup.show();
            }else {
                PhoneYesNoPopup yesNoPopup = new PhoneYesNoPopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.q_activate_demo));
                yesNoPopup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean validated) {
                        if(validated){
                            // Order matters: the demo profile becomes active and the open document
                            // is dropped before the main activity is finished. The caller then
                            // receives START_DEMO_RESULT when this screen closes.
                            RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
                            CurrentDocumentHolder.getInstance().dropCurrentDocument();
                            MainPhoneFragmentActivity.mainActivity.finish();
                            setResult(PhoneConfigurationMenu.START_DEMO_RESULT);
                            finish();
                        }
                    }
                });
                yesNoPopup.show();
            }
        }
    };

    private View.OnClickListener initApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PhoneYesNoPopup yesNoPopup = new PhoneYesNoPopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.reset_sure));
            // The confirmation cannot be dismissed by cancelling, so the user has to answer yes or
            // no.
            yesNoPopup.setCancelable(Boolean.FALSE);
            yesNoPopup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean validated) {
                    if(validated) {
                        // A Lite license resets without a password. Otherwise a password is asked
                        // only when both a current seller and an active profile exist, because the
                        // login needs both.
                        if (RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
                            reset();
                        } else {
                            LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                            final RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                            if (vendeur == null || profile == null) {
                                reset();
                            } else {
                                PhoneInputPopup inputPopup = new PhoneInputPopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.reset_password));
                                inputPopup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                inputPopup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
                                    @Override
                                    public void onValidated(String input) {
                                        // The password is checked through a login with the active
                                        // profile and the current seller's key. Only OK leads to
                                        // reset and INVALID_PASSWORD shows an error; any other
                                        // result closes with no feedback.
                                        RoverCashConfig.Login.LoginResult result = RoverCashConfig.Login.login(PhoneConfigApp.this, profile, vendeur.getKeyValue(), input);
                                        if (result == RoverCashConfig.Login.LoginResult.OK) {
                                            reset();
                                        } else if (result == RoverCashConfig.Login.LoginResult.INVALID_PASSWORD) {
                                            PhoneMessagePopup messagePopup = new PhoneMessagePopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.invalid_pwd));
                                            messagePopup.show();
                                        }
                                    }
                                });
                                inputPopup.show();
                            }
                        }
                    }
                }
            });
            yesNoPopup.show();
        }
    };

    private View.OnClickListener onConnectApp = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PhoneYesNoPopup popup = new PhoneYesNoPopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.connect_new_app_q));
            popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean b) {
                    if(b) {
                        // The new company is set up in EntrepriseSyncActivityPortrait, which is
                        // started for a result so the outcome comes back under
                        // REQUEST_NEW_ENTREPRISE.
                        Intent newEnt = new Intent(PhoneConfigApp.this, EntrepriseSyncActivityPortrait.class);
                        startActivityForResult(newEnt, REQUEST_NEW_ENTREPRISE);
                    }
                }
            });
            popup.show();
        }
    };

    private View.OnClickListener generateArticleFiles = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PhoneYesNoPopup popupModelGeneration = new PhoneYesNoPopup(PhoneConfigApp.this, "Cette procédure est à effectuer si vous souhaitez passer à une version connectée de RoverCash.");
            popupModelGeneration.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean b) {
                    if(b) {
                        // After confirmation, LMBModelFileGenerationTask is started with this
                        // activity. It can only be reached from the header's right image, which is
                        // wired up only under a Lite license.
                        LMBModelFileGenerationTask modelGeneration = new LMBModelFileGenerationTask(PhoneConfigApp.this);
                        modelGeneration.execute();
                    }
                }
            });
            popupModelGeneration.show();
        }
    };

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.herder_app);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.p_config_app, parent, false);

        contenair = (LinearLayout) result.findViewById(R.id.app_line_contenair);

        newUrl = (EditText) result.findViewById(R.id.new_app_url);
        newCode = (EditText) result.findViewById(R.id.new_app_code);

        newApp = result.findViewById(R.id.p_connect_app_block);
        newApp.setOnClickListener(onConnectApp);

        // Removes any rows left in the inflated container before the profile rows are added.
        contenair.removeAllViews();

        setHeaderOnBackArrow();

        // The right header image is drawn in every case, but it only responds to taps under a Lite
        // license.
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()) {
            setHeaderRightImgListener(generateArticleFiles);
        }

        resetApp = (TextView) result.findViewById(R.id.restart_app);
        resetApp.setOnClickListener(initApp);

        result.findViewById(R.id.start_demo).setOnClickListener(startDemo);

        hideFooter();
        setHeaderRightImageDrawable(R.drawable.cloud_white);

        // The false argument is passed the same way in onResume and reset. Each profile's row gets
        // its toggle on when isSameAs matches the active profile.
        profiles = RoverCashConfig.Profiles.getAllProfiles(false);
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();

        for(int i = 0 ; i < profiles.size() ; i++){
            RoverCashProfile item = profiles.get(i);
            addProfileItemToList(contenair, item, item.isSameAs(activeProfile), i);
        }

        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds the list every time the activity resumes, so a profile added or removed on
        // another screen is shown. Clearing first keeps rows from being added twice.
        contenair.removeAllViews();

        profiles = RoverCashConfig.Profiles.getAllProfiles(false);
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();

        for(int i=0; i<profiles.size(); i++){
            RoverCashProfile item = profiles.get(i);
            addProfileItemToList(contenair, item, item.isSameAs(activeProfile), i);
        }
    }

    /**
     * Inflates one profile row, fills its label and details, and wires four actions: the active
     * toggle, expanding the details, opening the profile's URL, and deleting the profile. The row
     * is then appended to the container.
     */
    private void addProfileItemToList(LinearLayout contenair, final RoverCashProfile profile, boolean active, int index) {
        LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.p_app_line, contenair, false);

        final TextView label = (TextView) item.findViewById(R.id.app_name);
        final ToggleButtonAnimation active_toggle = (ToggleButtonAnimation) item.findViewById(R.id.is_active);
        TextView url_tv = (TextView) item.findViewById(R.id.app_url);

        label.setText(profile.getDisplayableLabel());

        StringBuilder urlBuilder = new StringBuilder("");

        // The register label comes from the global mapping store, but the version comes from the
        // store tied to this profile, so each row shows its own version next to a shared register
        // label.
        String libCaisse = " " + (String)new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
        String version = (String) new MappingManager(profile).getVariableValue(RoverCashConfig.Variables.LMB_VERSION);

        // Under a Lite license the stored register label is replaced by a fixed one, so every row
        // shows " Caisse 1".
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
            libCaisse = " Caisse 1";
        }

        // Each technical info takes its own line. For example, two infos A and B under a Lite
        // license give "A\nB\n" + write_caisse + " Caisse 1\n" + test_printer_version + " " +
        // version.
        for(String info : profile.getTechnicalInfos()) {
            urlBuilder.append(info);
            urlBuilder.append('\n');
        }

        urlBuilder.append(CommonsCore.getResourceString(R.string.write_caisse) + libCaisse + "\n");
        urlBuilder.append(CommonsCore.getResourceString(R.string.test_printer_version) + " " + version);

        url_tv.setText(urlBuilder.toString());

        // Only the active profile starts toggled; the other rows keep the widget's default state.
        if(active) {
            active_toggle.setToggled(true);
        }

        active_toggle.setOnToggledListener(new ToggleButtonAnimation.OnButtonToggledListener() {
            @Override
            public void OnButtonToggled(boolean isToggle) {
                // With a single profile and demo mode off there is nothing to switch to, so the
                // toggle is forced back on and an error is shown.
                if(profiles.size() == 1 && !RoverCashConfig.isDemoModeActivated()){
                    // Il y a une erreur
                    active_toggle.setToggled(true);
                    PhoneMessagePopup messagePopup = new PhoneMessagePopup(PhoneConfigApp.this, "Erreur", CommonsCore.getResourceString(R.string.error_profile), "OK");
                    messagePopup.show();
                }else{
                    // The old profile's sync is stopped and the profile unselected before the new
                    // one is activated. The app then restarts so it loads the newly active
                    // profile.
                    RoverCashConfig.Profiles.getActiveProfile().stopSync();
                    RoverCashConfig.Profiles.unselectActiveProfile();
                    RoverCashConfig.Profiles.setProfileActive(profile);
                    CommonsCore.restartApp(PhoneConfigApp.this);
                }
            }
        });


        final LinearLayout info = (LinearLayout) item.findViewById(R.id.p_app_line_infos);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Animates the row's info block with ExpandAnimationBottom each time the row is
                // tapped.
                ExpandAnimationBottom animation = new ExpandAnimationBottom(info, 350);
                info.startAnimation(animation);

            }
        });

        item.findViewById(R.id.app_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The profile is cast to LMBProfile to get its app URL, so this assumes every
                // listed profile is of that type.
                BrowserOpener.openToUri(PhoneConfigApp.this, ((LMBProfile)profile).getAppUrl());
            }
        });

        item.findViewById(R.id.app_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneYesNoPopup popup = new PhoneYesNoPopup(PhoneConfigApp.this, CommonsCore.getResourceString(R.string.suggest_remove_app));
                popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
                    @Override
                    public void onPopupValidated(boolean b) {
                        if(b) {
                            // Before the chosen profile's database is cleared and the profile is
                            // removed, EDI is stopped and so is the sync of the currently active
                            // profile, which may not be the one being deleted.
                            LMBDaemonManager.getService().stopEDI();
                            RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
                            activeProfile.stopSync();
                            LMBDatabase.getInstance().clear(PhoneConfigApp.this, profile);
                            RoverCashConfig.Profiles.unselectActiveProfile();
                            RoverCashConfig.Profiles.removeProfile(profile);

                            // Closing the message and validating it both restart the app, so the
                            // list is never used again after a removal.
                            PhoneMessagePopup popup = new PhoneMessagePopup(PhoneConfigApp.this, "", CommonsCore.getResourceString(R.string.app_has_been_removed));
                            popup.setOnCloseListener(new PhoneMessagePopup.OnMessagePopupCloseListener() {
                                @Override
                                public void onClose() {
                                    CommonsCore.restartApp(PhoneConfigApp.this);
                                }
                            });
                            popup.setOnValidateListener(new PhoneMessagePopup.OnMessagePopupValidatedListener() {
                                @Override
                                public void onValidated() {
                                    CommonsCore.restartApp(PhoneConfigApp.this);
                                }
                            });
                            popup.show();
                        }
                    }
                });
                popup.show();
            }
        });

        contenair.addView(item);
    }

    /**
     * Fonction pour nettoyer la base de donné sqlite, le fichier des images et les préférences partagés
     * lance le processus de chargement au démarrage
     */
    private void reset(){
        // The listener is detached first so a second tap cannot start another reset, and the text
        // change shows the user the reset is running.
        resetApp.setOnClickListener(null);
        resetApp.setText(CommonsCore.getResourceString(R.string.reseting));
        resetApp.invalidate();

        // EDI and the active profile's sync are stopped before any database is cleared. The
        // profile is unselected only when one is active, so a missing profile does not stop the
        // reset.
        LMBDaemonManager.getService().stopEDI();

        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile != null){
            LMBLog.i("ConfigurationReset", "reset - stopping current sync");
            profile.stopSync();
            LMBLog.i("ConfigurationReset", "reset - unselecting current profile");
            RoverCashConfig.Profiles.unselectActiveProfile();
        }

        LMBLog.i("ConfigurationReset", "reset - clearing demo database");
        // The demo database receives this activity as its context only when it asks for one,
        // before its instance is used to clear it.
        if (DemoDatabase.needLMBContext()) {
            DemoDatabase.setLMBContext(this);
        }
        DemoDatabase.clear(DemoDatabase.getInstance().getDatabase());

        // Clears the stored database of every profile, not only the active one; the profile
        // entries themselves are left in place.
        for(RoverCashProfile appProfile : RoverCashConfig.Profiles.getAllProfiles(false)) {
            LMBLog.i("ConfigurationReset", "reset - clearing database for profile " + Arrays.toString(appProfile.getTechnicalInfos()));
            LMBDatabase.getInstance().clear(this, appProfile);
        }

        LMBLog.i("ConfigurationReset", "reset - clearing application directory");
        // Deletes the folder named after the app at the root of external storage, if it exists as
        // a directory.
        File lmdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + CommonsCore.getResourceString(R.string.app_name));
        if(lmdDir.exists() && lmdDir.isDirectory()){
            CommonsCore.deleteDir(lmdDir);
        }

        LMBLog.i("ConfigurationReset", "reset - all global variables in key-value");
        // Every global key-value entry is erased here, so the reset flag below has to be written
        // afterwards or it would be wiped too.
        new MappingManager().clearAllValues();

        LMBLog.i("ConfigurationReset", "reset - clearing cache");
        CommonsCore.trimCache();

        LMBLog.i("ConfigurationReset", "reset - set has been reseted flag to 1");
        new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_HAS_BEEN_RESETED, true);

        LMBLog.i("ConfigurationReset", "reset - restarting in 5sec");
        // The restart is delayed by 5000 ms on a Handler bound to the current thread, which is the
        // UI thread since reset is reached from click callbacks. The "reseting" text stays visible
        // until then.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                CommonsCore.restartApp(PhoneConfigApp.this);
            }
        };

        handler.postDelayed(r, 5000);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


}
