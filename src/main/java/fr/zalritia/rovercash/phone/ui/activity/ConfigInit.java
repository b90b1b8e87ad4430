/*
 * Collects a server URL and a code and returns them to the caller: CONFIG_DONE with the CONFIG_URL
 * and CONFIG_CODE extras on success, CONFIG_NOT_DONE on back. FieldPersistency restores the typed
 * text on creation, saves it on back and before each validation, and purges it once validation
 * succeeds. Validation needs a network connection, two non-blank fields and a URL that
 * java.net.URL accepts.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class ConfigInit extends Activity {

	public static int CONFIG_DONE = 42;
	public static int CONFIG_NOT_DONE = -1;

	public static String CONFIG_URL = "config_url";
	public static String CONFIG_CODE = "config_code";
	EditText url, code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_activity_config_init);

		url = (EditText) findViewById(R.id.config_init_url);
		code = (EditText) findViewById(R.id.config_init_code);

		findViewById(R.id.validate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkConnectedToInternetThenValidate();
			}
		});
		findViewById(R.id.p_go_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		FieldPersistency.restore(this);

		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action validates, yet every action is consumed by returning true.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					checkConnectedToInternetThenValidate();
				}
				return true;
			}
		});
	}



	@Override
	public void onBackPressed() {
		// Field contents are saved so they can be restored the next time the screen opens.
		FieldPersistency.save(this);
		setResult(CONFIG_NOT_DONE, getIntent());
		finish();
	}

	public void checkConnectedToInternetThenValidate(){
		// When offline, a popup is shown and nothing is validated or saved.
		if (!HttpUtils.isConnected(RoverCashApplication.getContext())) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.not_connected_to_internet_config));
			popup.show();
		}else{
			this.validateConfig();
		}
	}

	private void validateConfig() {
		// Saved before the checks, so the input survives a failed validation.
		FieldPersistency.save(this);
		KeyboardUtils.hideKeyboard(this, url);
		String url = this.url.getText().toString();
		String code = this.code.getText().toString();

		if (!StringUtils.isBlank(url) && !StringUtils.isBlank(code)) {
			boolean urlIsMalformed = false;

			if(url.startsWith("http://") || url.startsWith("https://")){
				try {
					new URL(url);
				} catch (MalformedURLException e) {
					urlIsMalformed = true;
				}
			}else{
				url = "https://"+url;
				try {
					new URL(url);
				} catch (MalformedURLException e) {
					urlIsMalformed = true;
				}
			}

			if(urlIsMalformed){
				ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_url_spec_error));
				popup.show();
			}else{
				FieldPersistency.purge(this);
				// Stored values are purged so they are not restored again, then the URL and code
				// go back as extras on the launching intent.
				setResult(CONFIG_DONE, getIntent().putExtra(CONFIG_URL, url).putExtra(CONFIG_CODE, code));
				finish();
			}
		} else {
			ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_missing_input));
			popup.show();
		}
	}

}
