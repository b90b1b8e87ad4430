package fr.zalritia.rovercash;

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
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class EntrepriseAddPortrait extends Activity {

	public static int CONFIG_DONE = 42;
	public static int CONFIG_NOT_DONE = -1;

	public static String CONFIG_URL = "config_url";
	public static String CONFIG_CODE = "config_code";

	private EditText url;
	private EditText code;
	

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
		
		findViewById(R.id.p_go_back).setOnClickListener(onGoBack);
		
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done validates, yet true is returned for every action, so other actions are
				// consumed and do nothing.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					checkConnectedToInternetThenValidate();
				}
				return true;
			}
		});

	}
	
	private View.OnClickListener onGoBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();

		}
	};


	@Override
	public void onBackPressed() {
		setResult(CONFIG_NOT_DONE, getIntent());
		finish();
	}

	/**
	 * With no connection only a message popup shows and the activity stays open.
	 */
	public void checkConnectedToInternetThenValidate() {
		if (!HttpUtils.isConnected(this)) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.not_connected_to_internet_config));
			popup.show();

		} else {
			validateConfig();
		}
	}

	private void validateConfig() {
		KeyboardUtils.hideKeyboard(this, url);

		String urlStr = url.getText().toString();
		String codeStr = code.getText().toString();

		if (!StringUtils.isBlank(urlStr) && !StringUtils.isBlank(codeStr)) {

			// Set when parsing fails, which shows the URL error toast and keeps the activity open.
			boolean badUrl = false;

			// Without a scheme, https is assumed
			if (urlStr.startsWith("http://") || urlStr.startsWith("https://")) {
				try {
					// The parsed URL is discarded; the call only tests that the string is
					// well-formed.
					new URL(urlStr);
				} catch (MalformedURLException e) {
					badUrl = true;
				}
			} else {
				try {
					new URL("https://" + urlStr);
					urlStr = "https://" + urlStr;
				} catch (MalformedURLException e) {
					badUrl = true;
				}
			}

			if (badUrl) {
				ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_url_spec_error));
				popup.show();
			} else {
				// The returned URL is the possibly prefixed string, not the raw field text.
				setResult(CONFIG_DONE, getIntent().putExtra(CONFIG_URL, urlStr).putExtra(CONFIG_CODE, codeStr));
				finish();
			}

		} else {
			ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_missing_input));
			popup.show();
		}
	}
}
