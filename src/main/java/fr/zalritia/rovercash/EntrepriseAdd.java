/*
 * Collects a server URL and a code in a popup-style activity and returns them to the caller as the
 * activity result. The validate button and any editor action on the code field take the same path:
 * internet check, non-blank check on both fields, then finish with CONFIG_DONE and the two values
 * as extras. The cross and the back key finish with CONFIG_NOT_DONE.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.internet.utils.HttpUtils;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import org.apache.commons.lang3.StringUtils;

public class EntrepriseAdd extends Activity {

	/**
	 * Result codes given to setResult, by which the caller tells the outcome apart.
	 */
	public static int CONFIG_DONE = 42;
	public static int CONFIG_NOT_DONE = -1;

	public static String CONFIG_URL = "config_url";
	public static String CONFIG_CODE = "config_code";

	private EditText url;
	private EditText code;
	private View cross;
	private View valider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_config_app);

		url = (EditText) findViewById(R.id.editUrl);
		code = (EditText) findViewById(R.id.editCode);
		cross = findViewById(R.id.cross);
		valider = findViewById(R.id.valider);

		cross.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Any editor action, not only Done, triggers validation; returning true consumes it.
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				checkConnectedToInternetThenValidate();
				return true;
			}
		});

		valider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkConnectedToInternetThenValidate();
			}
		});
	}

	/**
	 * Without a connection only a message popup shows and the activity stays open.
	 */
	private void checkConnectedToInternetThenValidate() {
		if (!HttpUtils.isConnected(this)) {
			MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.not_connected_to_internet_config));
			popup.show();
		} else {
			validateConfig();
		}
	}

	private void validateConfig() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is closed before the fields are read, even when validation then fails.
		imm.hideSoftInputFromWindow(url.getWindowToken(), 0);

		String urlStr = url.getText().toString();
		String codeStr = code.getText().toString();

		// Whitespace-only text counts as blank, so spaces in either field show the missing-input
		// toast instead of finishing.
		if (!StringUtils.isBlank(urlStr) && !StringUtils.isBlank(codeStr)) {
			setResult(CONFIG_DONE, getIntent().putExtra(CONFIG_URL, urlStr).putExtra(CONFIG_CODE, codeStr));
			finish();
		} else {
			ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.connect_missing_input));
			popup.show();
		}
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(url.getWindowToken(), 0);
		// The launching intent is returned as the result data without added extras.
		setResult(CONFIG_NOT_DONE, getIntent());
		finish();
	}
}
