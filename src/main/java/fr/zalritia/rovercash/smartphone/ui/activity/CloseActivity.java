package fr.zalritia.rovercash.smartphone.ui.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activité invisible qui se ferme dès sa création.
 */
public class CloseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing in onCreate closes the activity before any UI is shown.
        finish();
    }
}
