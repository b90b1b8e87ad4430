/*
 * Lets the user choose between the normal and the demo mode, and shows a footer with the app
 * version and details of the active profile. The stored screen mode ("rovercash_tablet" or another
 * value) picks the layout, the mode label, the mode-switch popup and the launcher activity that is
 * started. Each choice sets a result code on the starting intent and finishes this activity. When
 * the intent carries "isTestLite" set to false, the tablet or phone launcher is also started, with
 * that code in its "mode" extra. Switching the screen mode writes the opposite value to the
 * mapping configuration and restarts the app.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.profile.LiteProfile;
import fr.zalritia.core.internet.BrowserOpener;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.smartphone.ui.activity.CloseActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.PLauncher;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.util.ArrayList;

public class RoverCashFirstStartActivity extends Activity {

    /**
     * Result codes passed to setResult: launchDemoMode sets 692 and launchLMBMode sets 318, so a
     * caller that used startActivityForResult can tell which choice was made.
     */
    public static final int RESPONSE_DEMO_MODE = 692;
    public static final int RESPONSE_NORMAL_MODE = 318;
    public static final int RESPONSE_NONE = 864;
    public static final int REQUEST_USER_MODE_CHOICE = 693;
    public static final String ACTION_ASK_SYNC_IF_NO_PROFILES = "action_ask_sync_if_no_profiles";

    TextView rovercashMode;

    ImageView logo;
    View lmbModeButton;
    View demoModeButton;
    TextView app_url;
    Button btnSouscri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This value also drives initRoverCashModeView, and both launch methods read it again;
        // "rovercash_tablet" selects the tablet variants and any other value selects the phone
        // ones.
        final String rovercash_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);
        setContentView(R.layout.activity_demo);
        if("rovercash_tablet".matches(rovercash_mode))
            setContentView(R.layout.activity_demo);
        else
            setContentView(R.layout.p_activity_demo);

        // Every view field used below is filled here, so this call must come before the footer
        // text and the listeners are set.
        initContent();
        // The footer is the version label, " : " and the version name. An LMB profile adds " - "
        // and its app URL, and a Lite profile adds " - " and its toString(). With no active
        // profile, or any other profile type, only the version part is shown.
        String footer = CommonsCore.getResourceString(R.string.version) + " : " + AndroidUtils.getAppVersionName(this);
        RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
        if (activeProfile != null) {
            if (activeProfile instanceof LMBProfile) {
                String app = ((LMBProfile) activeProfile).getAppUrl();
                footer += " - " + app;
            } else if (activeProfile instanceof LiteProfile) {
                String entrepriseName = activeProfile.toString();
                footer += " - " + entrepriseName;
            }
        }

        app_url.setText(footer);

        lmbModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLMBMode();
            }
        });

        demoModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchDemoMode();
            }
        });

        // The subscribe button is made visible and wired only for a Lite license; otherwise it
        // keeps whatever visibility the layout gives it.
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
            btnSouscri.setVisibility(View.VISIBLE);
            btnSouscri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BrowserOpener.openToUri(RoverCashFirstStartActivity.this, "http://" + CommonsCore.getResourceString(R.string.site_rc_offres));
                }
            });
        }
        initRoverCashModeView(rovercash_mode);
    }


    /**
     * Both layouts must define all six ids, because findViewById returns null for a missing id and
     * the later setText and setOnClickListener calls would then fail.
     */
    private void initContent() {
        rovercashMode = (TextView) findViewById(R.id.rovercash_mode);
        logo = (ImageView) findViewById(R.id.logo);
        lmbModeButton = findViewById(R.id.lmb_mode);
        demoModeButton = findViewById(R.id.demo_mode);
        app_url = (TextView) findViewById(R.id.app_url);
        btnSouscri = (Button) findViewById(R.id.p_button_souscrire);
    }

    /**
     * Builds a one-line popup that offers the other screen mode, and shows it when the mode label
     * is tapped.
     */
    private void initRoverCashModeView(final String rovercash_mode) {
        TrackingPopupLine roverCashAlert;
        if ("rovercash_tablet".matches(rovercash_mode)) {

            rovercashMode.setText(CommonsCore.getResourceString(R.string.rovercash_mode_tablet));

            roverCashAlert = new TrackingPopupLine(CommonsCore.getResourceString(R.string.rovercash_mode_phone), getResources().getDrawable(R.drawable.arrow_white), new TrackingPopupLink() {
                @Override
                public void onClick() {
                    YesNoPopup popup = new YesNoPopup(RoverCashFirstStartActivity.this, CommonsCore.getResourceString(R.string.screen_mode_changed_on_launch));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean accepted) {

                            // Declining leaves the stored mode untouched. Accepting stores
                            // "rovercash_phone" and restarts the app, since the layout is only
                            // chosen in onCreate.
                            if (accepted) {
                                MappingManager mapping = new MappingManager();
                                mapping.setVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE, "rovercash_phone");

                                CommonsCore.restartApp(RoverCashFirstStartActivity.this);
                            }
                        }
                    });
                    popup.show();
                }
            });
        } else {
            roverCashAlert = new TrackingPopupLine(CommonsCore.getResourceString(R.string.rovercash_mode_tablet), getResources().getDrawable(R.drawable.arrow_white), new TrackingPopupLink() {
                @Override
                public void onClick() {
                    YesNoPopup popup = new YesNoPopup(RoverCashFirstStartActivity.this, CommonsCore.getResourceString(R.string.screen_mode_changed_on_launch));
                    popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                        @Override
                        public void onPopupValidated(boolean accepted) {
                            if (accepted) {
                                MappingManager mapping = new MappingManager();
                                // The phone branch mirrors the tablet one and stores
                                // "rovercash_tablet" on confirmation.
                                mapping.setVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE, "rovercash_tablet");

                                CommonsCore.restartApp(RoverCashFirstStartActivity.this);
                            }
                        }
                    });
                    popup.show();
                }
            });
        }

        // The line is copied to a final local so that the anonymous ArrayList initializer can
        // capture it.
        final TrackingPopupLine line = roverCashAlert;
        final TrackingPopup popup = new TrackingPopup(new ArrayList<TrackingPopupLine>(1) {
            {
                add(line);
            }
        });

        rovercashMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup opens at the label's right edge and top, in absolute screen
                // coordinates from UiUtils.
                popup.alertDialogAt(RoverCashFirstStartActivity.this, UiUtils.getAbsoluteRight(rovercashMode), UiUtils.getAbsoluteTop(rovercashMode));
            }
        });

    }


    private void launchLMBMode(){
        LMBLog.d(this.getClass().getSimpleName(), "Choice done : LMB");
        Intent fromIntent = getIntent();
        setResult(RoverCashFirstStartActivity.RESPONSE_NORMAL_MODE, getIntent());
        // getBooleanExtra defaults to TRUE, so when "isTestLite" is missing or true, only the
        // result is set and the activity finishes back to its caller. Only an explicit false also
        // starts a launcher.
        if(!fromIntent.getBooleanExtra("isTestLite", Boolean.TRUE)){

            String rovercash_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);
            Intent startIntent;
            if(rovercash_mode.matches("rovercash_tablet"))
                startIntent = new Intent(this, Launch.class);
            else
                startIntent = new Intent(this, PLauncher.class);
            startIntent.putExtra("isTestLite", Boolean.FALSE);
            // The launcher receives "isTestLite" as false and "mode" as 318, so it knows normal
            // mode was chosen.
            startIntent.putExtra("mode", RESPONSE_NORMAL_MODE);
            startActivity(startIntent);
        }
        finish();
        // The fade transition is applied just after finish, replacing the default exit animation.
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Same flow as launchLMBMode; the only difference is that the result code and the "mode" extra
     * are 692.
     */
    private void launchDemoMode(){
        LMBLog.d(this.getClass().getSimpleName(), "Choice done : Demo");
        Intent fromIntent = getIntent();
        setResult(RoverCashFirstStartActivity.RESPONSE_DEMO_MODE, getIntent());
        if(!fromIntent.getBooleanExtra("isTestLite", Boolean.TRUE)){


            String rovercash_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);
            Intent startIntent;
            if(rovercash_mode.matches("rovercash_tablet"))
                startIntent = new Intent(this, Launch.class);
            else
                startIntent = new Intent(this, PLauncher.class);
            startIntent.putExtra("isTestLite", Boolean.FALSE);
            startIntent.putExtra("mode", RESPONSE_DEMO_MODE);
            startActivity(startIntent);
        }
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    @Override
    public void onBackPressed() {
        LMBLog.d(this.getClass().getSimpleName(), "Choice done : none");
        Intent finishActivityIntent = new Intent(this, CloseActivity.class);

        finishActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(finishActivityIntent);
    }
}
