/*
 * Shows the tablet configuration menu: four entries each open their own configuration screen, and
 * a fifth wipes the application after confirmation. The reset entry first asks yes or no. Then,
 * unless the licence is lite, it asks for the current seller's password before calling reset.
 * reset tears down in a fixed order: EDI and sync, the profile selection, the demo and per-profile
 * databases, the app folder on external storage, the key-value variables and the cache. It then
 * writes a reset flag and restarts the app five seconds later.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.util.Arrays;

public class ConfigurationMenu extends LMBTabletActivity {

    /**
     * The reset entry's view, assigned in getContentLayout; reset reuses it for feedback, so reset
     * cannot run before the layout has been built.
     */
    private TextView resetApp;
    private View.OnClickListener goTpe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startLMBTabletActivity(new Intent(ConfigurationMenu.this, ConfigurationTpe.class));
        }
    };
    private View.OnClickListener goPref = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startLMBTabletActivity(new Intent(ConfigurationMenu.this, ConfigurationGenerales.class));
        }
    };
    private View.OnClickListener goPrint = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startLMBTabletActivity(new Intent(ConfigurationMenu.this, ConfigurationPrinter.class));
        }
    };
    private View.OnClickListener goApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startLMBTabletActivity(new Intent(ConfigurationMenu.this, ConfigurationApp.class));
        }
    };
    /**
     * Answering no does nothing. Answering yes with a lite licence resets at once. With any other
     * licence, a forced password input is shown only when both a current seller and an active
     * profile exist.
     */
    private View.OnClickListener initApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final YesNoPopup popup = new YesNoPopup(ConfigurationMenu.this, CommonsCore.getResourceString(R.string.reset_sure));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if(yes){
                        // Si on a une licence lite on s'embete pas, sinon on demande le mot de passe de réinitialisation de l'ULV
                        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
                            reset();
                        }else{
                            final LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
                            final RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                            if(vendeur != null && profile != null){
                                InputPopup inputPopup = new InputPopup(ConfigurationMenu.this, CommonsCore.getResourceString(R.string.reset_password));
                                inputPopup.setLargeInput(true);
                                // Password-masked text input; setForceInput is set alongside, so a
                                // value is expected before the popup validates.
                                inputPopup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                inputPopup.setForceInput(true);
                                inputPopup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
                                    @Override
                                    public void onValidated(String input) {
                                        // The typed password is checked by a login against the
                                        // active profile with the seller's key value. Only OK
                                        // triggers reset, and INVALID_PASSWORD shows a message.
                                        // Any other result closes silently and nothing is reset.
                                        RoverCashConfig.Login.LoginResult result = RoverCashConfig.Login.login(ConfigurationMenu.this, profile, vendeur.getKeyValue(), input);
                                        if(result == RoverCashConfig.Login.LoginResult.OK){
                                            reset();
                                        }else if(result == RoverCashConfig.Login.LoginResult.INVALID_PASSWORD){
                                            MessagePopup messagePopup = new MessagePopup(ConfigurationMenu.this, CommonsCore.getResourceString(R.string.invalid_pwd));
                                            messagePopup.show();
                                        }

                                    }
                                });
                                inputPopup.show();
                            }else {
                                // With no current seller or no active profile there is no one to
                                // check a password against, so the reset proceeds directly.
                                reset();
                            }
                        }
                    }
                }
            });
            popup.show();
        }
    };

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.configuration_menu, container, false);

        resetApp = (TextView) mainLayout.findViewById(R.id.reset_app);
        mainLayout.findViewById(R.id.conf_tpe).setOnClickListener(goTpe);
        mainLayout.findViewById(R.id.conf_pref).setOnClickListener(goPref);
        mainLayout.findViewById(R.id.conf_printing).setOnClickListener(goPrint);
        mainLayout.findViewById(R.id.conf_app).setOnClickListener(goApp);
        mainLayout.findViewById(R.id.reset_app).setOnClickListener(initApp);
        // Genius licences hide the reset entry, so initApp cannot be reached from this screen.
        if(RoverCashLicense.getCurrentLicense().isGenius()){
            resetApp.setVisibility(View.GONE);
        }
        return mainLayout;
    }

    private void reset() {
        // Detaching the listener first stops a second tap from starting another reset while this
        // one runs. The new label stays visible until the restart.
        resetApp.setOnClickListener(null);
        resetApp.setText(CommonsCore.getResourceString(R.string.reseting));
        resetApp.invalidate();
        // The EDI service is stopped before any of the databases and files below are cleared.
        LMBDaemonManager.getService().stopEDI();

        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if (activeProfile != null) {
            LMBLog.i("ConfigurationReset", "reset - stopping current sync");
            // The active profile's sync is stopped before the profile is unselected and its data
            // cleared.
            activeProfile.stopSync();
            LMBLog.i("ConfigurationReset", "reset - unselecting current profile");
            RoverCashConfig.Profiles.unselectActiveProfile();
        }

        LMBLog.i("ConfigurationReset", "reset - clearing demo database");
        // The demo database receives this activity as its context only when it reports needing
        // one, and this must happen before getInstance is used on the next line.
        if (DemoDatabase.needLMBContext()) {
            DemoDatabase.setLMBContext(this);
        }
        DemoDatabase.clear(DemoDatabase.getInstance().getDatabase());

        // Every profile returned by getAllProfiles(false) has its database cleared, not only the
        // one that was active.
        for (RoverCashProfile profile : RoverCashConfig.Profiles.getAllProfiles(false)) {
            LMBLog.i("ConfigurationReset", "reset - clearing database for profile " + Arrays.toString(profile.getTechnicalInfos()));
            LMBDatabase.getInstance().clear(this, profile);
        }

        LMBLog.i("ConfigurationReset", "reset - clearing application directory");
        // The folder path is the external storage root plus the app_name string. It is deleted
        // recursively only when it exists and is a directory.
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + CommonsCore.getResourceString(R.string.app_name));
        if (appDir.exists() && appDir.isDirectory()) {
            CommonsCore.deleteDir(appDir);
        }
        LMBLog.i("ConfigurationReset", "reset - all global variables in key-value");
        // All stored values are cleared before the reset flag is written. In the reverse order,
        // the wipe would erase the flag.
        new MappingManager().clearAllValues();

        LMBLog.i("ConfigurationReset", "reset - clearing cache");
        CommonsCore.trimCache();

        LMBLog.i("ConfigurationReset", "reset - set has been reseted flag to 1");
        new MappingManager().setVariableValue(RoverCashConfig.Variables.APP_HAS_BEEN_RESETED, true);

        LMBLog.i("ConfigurationReset", "reset - restarting in 5sec");
        // The Handler is created on the thread running the click callback. The restart is posted
        // 5000 ms later, and the reseting label stays shown in the meantime.
        Handler handler = new Handler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                CommonsCore.restartApp(ConfigurationMenu.this);
            }
        };
        handler.postDelayed(myRunnable, 5000);
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity. It takes no other navigation step.
        finish();
    }

    /**
     * No previous activity class is given for this screen.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return null;
    }
}
