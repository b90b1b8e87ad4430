/*
 * Collects a server URL and a code and returns them to the launching activity as a result.
 * Validation runs from the button or from any editor action on the code field. It first requires
 * an internet connection, then saves the field state and rejects blank input. On success both
 * values go back as extras under CONFIG_URL and CONFIG_CODE with CONFIG_DONE. Closing or going
 * back returns CONFIG_NOT_DONE.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.persistency.StrongEditText;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import org.apache.commons.lang3.StringUtils;

public class PopUpConfig extends Activity {
    /**
     * Result codes the caller reads: CONFIG_DONE when both fields were accepted, CONFIG_NOT_DONE
     * on close or back.
     */
    public static int CONFIG_DONE = 42;
    public static int CONFIG_NOT_DONE = -1;
    public static String CONFIG_URL = "config_url";
    public static String CONFIG_CODE = "config_code";

    @StrongEditText @InjectView(R.id.editUrl)
    EditText url;
    @InjectView(R.id.editCode)
    EditText code;
    @InjectView(R.id.cross)
    View cross;
    @InjectView(R.id.valider)
    Button valider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_config_app);
        // Injection must come before restore and before the listeners, which all use the injected
        // fields.
        ButterKnife.inject(this);
        FieldPersistency.restore(this);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed already sets CONFIG_NOT_DONE with the intent and finishes the
                // activity.
                onBackPressed();
                setResult(CONFIG_NOT_DONE);
            }
        });

        code.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action on the code field triggers validation, whatever the action
                // id, and the listener reports it as handled.
                checkConnectedToInternetThenValidate();
                return true;
            }
        });

        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectedToInternetThenValidate();
            }
        });
    }

    private void checkConnectedToInternetThenValidate() {
        // Without a connection it only shows a message and neither saves nor validates.
        if(!HttpUtils.isConnected(RoverCashApplication.getContext())){
            MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.not_connected_to_internet_config));
            popup.show();
        } else{
            validateConfig();
        }
    }

    private void validateConfig() {
        // Field state is saved before the blank check, so it is kept even when the input is
        // rejected.
        FieldPersistency.save(this);
        KeyboardUtils.hideKeyboard(this, url);
        String url = this.url.getText().toString();
        String code = this.code.getText().toString();
        // Whitespace-only text counts as blank, so "  " in either field shows the missing-input
        // toast and the popup stays open.
        if(StringUtils.isBlank(url) || StringUtils.isBlank(code)){
            ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_missing_input));
            popup.show();
        } else{
            // The result reuses the launching intent with both values added as extras.
            setResult(CONFIG_DONE, getIntent().putExtra(CONFIG_URL, url).putExtra(CONFIG_CODE, code));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(CONFIG_NOT_DONE, getIntent());
        finish();
    }
}
