/*
 * Collects company details and returns them to the caller, with only the name required. A valid
 * entry shows a confirmation popup whose close and validate listeners both call terminateConfig,
 * which returns CONFIG_LITE_DONE with all nine CONFIG_ENTREPRISE_* extras on the launching intent.
 * Back returns CONFIG_LITE_NOT_DONE. FieldPersistency restores the field text on creation and
 * saves it at each validation attempt.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import org.apache.commons.lang3.StringUtils;

public class ConfigInitLite extends Activity {

	public static int CONFIG_LITE_DONE = 63;
	public static int CONFIG_LITE_NOT_DONE = -1;

	/**
	 * Extra keys for the result intent, one for each field read in terminateConfig.
	 */
	public static String CONFIG_ENTREPRISE_NAME = "entreprise_name";
	public static String CONFIG_ENTREPRISE_ADDRESS = "entreprise_address";
	public static String CONFIG_ENTREPRISE_CP = "entreprise_cp";
	public static String CONFIG_ENTREPRISE_CITY = "entreprise_city";
	public static String CONFIG_ENTREPRISE_COUNTRY = "entreprise_country";
	public static String CONFIG_ENTREPRISE_EMAIL = "entreprise_email";
	public static String CONFIG_ENTREPRISE_PHONE = "entreprise_phone";
	public static String CONFIG_ENTREPRISE_WEBSITE = "entreprise_website";
	public static String CONFIG_ENTREPRISE_SIRET = "entreprise_siret";

	/**
	 * Optional fields: none is checked, so a blank one comes back as an empty string in the
	 * result.
	 */
	EditText entreprise_address, entreprise_cp, entreprise_city, entreprise_country, entreprise_email, entreprise_phone, entreprise_website, entreprise_siret;
	EditText entreprise_name;

	Button valider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_activity_config_init_lite);
		entreprise_name = (EditText) findViewById(R.id.entreprise_name);
		entreprise_address = (EditText) findViewById(R.id.entreprise_address);
		entreprise_cp = (EditText) findViewById(R.id.entreprise_cp);
		entreprise_city = (EditText) findViewById(R.id.entreprise_city);
		entreprise_country = (EditText) findViewById(R.id.entreprise_country);
		entreprise_email = (EditText) findViewById(R.id.entreprise_email);
		entreprise_phone = (EditText) findViewById(R.id.entreprise_phone);
		entreprise_website = (EditText) findViewById(R.id.entreprise_website);
		entreprise_siret = (EditText) findViewById(R.id.entreprise_siret);
		valider = (Button) findViewById(R.id.valider);

		FieldPersistency.restore(this);

		// Any editor action on the website field starts validation and is consumed.
		entreprise_website.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				validateConfig();
				return true;
			}
		});

		valider.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				validateConfig();
			}
		});


	}

	private void validateConfig() {
		// Saves the fields before checking, so the text survives a rejected attempt; unlike
		// ConfigInit, this file never purges them.
		FieldPersistency.save(this);
		KeyboardUtils.hideKeyboard(this, entreprise_name);
		// This local shadows the field of the same name, hence the this. on the right side.
		String entreprise_name = this.entreprise_name.getText().toString();

		// A blank name only shows a popup, and the screen stays open.
		if (StringUtils.isBlank(entreprise_name)) {
			final MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.missing_entreprise_name));
			popup.show();
		}else{
			// Closing the confirmation popup and validating it both lead to terminateConfig.
			final MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.lite_config_done));
			popup.setOnCloseListener(new MessagePopup.OnMessagePopupCloseListener() {

				@Override
				public void onClose() {
					terminateConfig();
				}
			});
			popup.setOnValidateListener(new MessagePopup.OnMessagePopupValidatedListener() {

				@Override
				public void onValidated() {
					terminateConfig();

				}
			});
			popup.show();
		}
	}

	private void terminateConfig(){
		// These locals shadow the fields; the name has no local, so entreprise_name below still
		// refers to the EditText.
		String entreprise_address = this.entreprise_address.getText().toString();
		String entreprise_cp = this.entreprise_cp.getText().toString();
		String entreprise_city = this.entreprise_city.getText().toString();
		String entreprise_country = this.entreprise_country.getText().toString();
		String entreprise_email = this.entreprise_email.getText().toString();
		String entreprise_phone = this.entreprise_phone.getText().toString();
		String entreprise_website = this.entreprise_website.getText().toString();
		String entreprise_siret = this.entreprise_siret.getText().toString();

		// The extras are put on the intent that started this activity and returned with
		// CONFIG_LITE_DONE before finishing.
		setResult(CONFIG_LITE_DONE,
				getIntent()
						.putExtra(CONFIG_ENTREPRISE_NAME, entreprise_name.getText().toString())
						.putExtra(CONFIG_ENTREPRISE_ADDRESS, entreprise_address)
						.putExtra(CONFIG_ENTREPRISE_CP, entreprise_cp)
						.putExtra(CONFIG_ENTREPRISE_CITY, entreprise_city)
						.putExtra(CONFIG_ENTREPRISE_COUNTRY, entreprise_country)
						.putExtra(CONFIG_ENTREPRISE_EMAIL, entreprise_email)
						.putExtra(CONFIG_ENTREPRISE_PHONE, entreprise_phone)
						.putExtra(CONFIG_ENTREPRISE_WEBSITE, entreprise_website)
						.putExtra(CONFIG_ENTREPRISE_SIRET, entreprise_siret));
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(CONFIG_LITE_NOT_DONE, getIntent());
		finish();
	}

}
