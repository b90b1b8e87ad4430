/*
 * Configuration menu whose five entries each open a settings screen. Four entries open with
 * startLMBPhoneActivity. The app settings entry is opened for a result: when that screen returns
 * START_DEMO_RESULT, the main screen is opened and this menu closes.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

public class PhoneConfigurationMenu extends LMBPhoneActivity {

    /**
     * The request code tags the launch of the app settings screen. The result code is the one
     * value that screen can return to move on to the main screen. Both are checked in
     * onActivityResult.
     */
    public static int START_DEMO_REQUEST_CODE = 789;
    public static int START_DEMO_RESULT = 741;

    private LinearLayout mainLayout;

    //region SECTION CALLBACKS VIEW
    private View.OnClickListener goToTpe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneConfigurationMenu.this, PhoneConfigTpe.class);
            startLMBPhoneActivity(intent);
        }
    };

    private View.OnClickListener goToPrinters = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneConfigurationMenu.this, PhoneConfigPrinters.class);
            startLMBPhoneActivity(intent);
        }
    };

    private View.OnClickListener goToPref = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneConfigurationMenu.this, PhoneConfigPref.class);
            startLMBPhoneActivity(intent);
        }
    };

    private View.OnClickListener goToApp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneConfigurationMenu.this, PhoneConfigApp.class);
            // Opened with startActivityForResult rather than startLMBPhoneActivity, so that its
            // result reaches onActivityResult.
            startActivityForResult(intent, START_DEMO_REQUEST_CODE);
        }
    };

    private View.OnClickListener aboutRC = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(PhoneConfigurationMenu.this, AboutRC.class);
            startLMBPhoneActivity(intent);
        }
    };
    //endregion

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.menu_conf);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup rootContainer) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_config_menu, rootContainer, false);
        setHeaderOnBackArrow();
        hideFooter();
        hideHeaderImgRight();
        mainLayout.findViewById(R.id.p_tpe).setOnClickListener(goToTpe);
        mainLayout.findViewById(R.id.p_printer).setOnClickListener(goToPrinters);
        mainLayout.findViewById(R.id.p_pref).setOnClickListener(goToPref);
        mainLayout.findViewById(R.id.p_app).setOnClickListener(goToApp);
        mainLayout.findViewById(R.id.about_rc).setOnClickListener(aboutRC);
        return mainLayout;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match. Any other outcome, such as leaving with back, keeps this menu
        // open.
        if (requestCode == START_DEMO_REQUEST_CODE && resultCode == START_DEMO_RESULT){
            Intent intent = new Intent(this, MainPhoneFragmentActivity.class);
            startLMBPhoneActivity(intent);
            // Finishing removes the menu from the back stack, so back from the main screen does
            // not return here.
            finish();
        }
    }
}
