/*
 * Entry activity that restarts the query pool executor and then chooses between the tablet and
 * phone interfaces. The screen mode is worked out from the device only on the first launch and is
 * then stored. The activity then starts the matching launcher with a fade transition and finishes
 * itself.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.edi.LMBSmartHandleLimit;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.smartphone.ui.activity.PLauncher;
import fr.zalritia.rovercash.tablet.ui.activity.Launch;

import org.apache.commons.lang3.StringUtils;

/**
 * Point d'entrée de l'application RoverCash
 */
public class RoverCashFirstActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rovercash);
        Thread.currentThread().setName(CommonsCore.getResourceString(R.string.app_name));

        LMBLog.i("LMBQueryPoolExecutor", "Starting LMBQueryPoolExecutor thread");
        // A running executor is stopped before start, so it is restarted rather than started a
        // second time.
        if (LMBQueryPoolExecutor.getInstance().isRunning())
            LMBQueryPoolExecutor.getInstance().stop();
        LMBQueryPoolExecutor.getInstance().start();

        LMBLog.i("LMBSmartHandleLimit", "SmartLimit calculated is " + LMBSmartHandleLimit.getInstance().getLimit());

        MappingManager mappingManager = new MappingManager();

        String rovercash_screen_mode = mappingManager.getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);

        // Only a blank stored value lets the device type decide. After that the stored mode is
        // reused, even if the tablet check would now give a different answer.
        if (StringUtils.isBlank(rovercash_screen_mode)) {
            if (AndroidUtils.isTablet(this)) {
                mappingManager.setVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE, "rovercash_tablet");
                rovercash_screen_mode = "rovercash_tablet";
                LMBLog.i(getClass().getSimpleName(), "Tablet mode detected first launch");
            } else {
                mappingManager.setVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE, "rovercash_phone");
                rovercash_screen_mode = "rovercash_phone";
                LMBLog.i(getClass().getSimpleName(), "Phone mode detected first launch");
            }
        }

        if ("rovercash_tablet".matches(rovercash_screen_mode)) {
            LMBLog.i(getClass().getSimpleName(), "Tablet mode detected");
        } else {
            LMBLog.i(getClass().getSimpleName(), "Phone mode detected");
        }

        Intent intent;
        // Any stored value other than rovercash_tablet, including one edited to something else,
        // leads to the phone launcher.
        if ("rovercash_tablet".matches(rovercash_screen_mode)) {
            LMBLog.i(getClass().getSimpleName(), "RoverCash launching in tablet mode");
            intent = new Intent(RoverCashFirstActivity.this, Launch.class);
        } else {
            LMBLog.i(getClass().getSimpleName(), "RoverCash launching in phone mode");
            intent = new Intent(RoverCashFirstActivity.this, PLauncher.class);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        // Finishing removes this activity from the back stack, so pressing Back in the launcher
        // does not return here.
        finish();
    }
}
