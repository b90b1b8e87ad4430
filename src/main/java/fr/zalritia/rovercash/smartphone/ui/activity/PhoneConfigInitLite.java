/*
 * Collects company details for the Lite setup inside the LMBPhoneActivity frame. getContentLayout
 * inflates the form, restores saved field values, binds the fields and sets the header and the
 * footer button. Validation comes from the footer button or the editor action on the website
 * field; it saves the fields, requires a non-blank name and shows a confirmation popup. Validating
 * that popup runs terminateConfig, which returns every field's text under the CONFIG_ENTREPRISE_*
 * keys with CONFIG_LITE_DONE, while back returns CONFIG_LITE_NOT_DONE.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;

import org.apache.commons.lang3.StringUtils;

public class PhoneConfigInitLite extends LMBPhoneActivity {

	private LinearLayout mainLayout;

	//==============================================================================================
	//=				Build initial
	//==============================================================================================
	@Override
	protected String getActivityTitle() {
		return CommonsCore.getResourceString(R.string.init_lite);
	}

	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
		// inflate with attachToRoot false leaves the view outside the window, so mainLayout must
		// be set here before initContent looks fields up in it.
		mainLayout = (LinearLayout)  inflater.inflate(R.layout.p_activity_smartphone_config_init_lite, container, false);
		FieldPersistency.restore(PhoneConfigInitLite.this);
		initContent();
		hideHeaderImgRight();
		setHeaderOnBackArrow();
		initFooterTextAndListener(CommonsCore.getResourceString(R.string.val), OnClickVal);
		return mainLayout;
	}

	private void initContent(){

		// Fields are found through mainLayout rather than the activity, because the layout is not
		// attached to the window yet.
		entreprise_name = (EditText) mainLayout.findViewById(R.id.entreprise_nom);
		entreprise_address = (EditText) mainLayout.findViewById(R.id.entreprise_adresse);
		entreprise_cp = (EditText) mainLayout.findViewById(R.id.entreprise_cp);
		entreprise_city = (EditText) mainLayout.findViewById(R.id.entreprise_ville);
		entreprise_country = (EditText) mainLayout.findViewById(R.id.entreprise_pays);
		entreprise_email = (EditText) mainLayout.findViewById(R.id.entreprise_mail);
		entreprise_phone = (EditText) mainLayout.findViewById(R.id.entreprise_tel);
		entreprise_website = (EditText) mainLayout.findViewById(R.id.entreprise_website);
		entreprise_siret = (EditText) mainLayout.findViewById(R.id.entreprise_siret);

		entreprise_website.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				validateConfig();
				return true;
			}
		});
	}


	private View.OnClickListener OnClickVal = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			validateConfig();
		}
	};
	//==============================================================================================
	//=				Action gestion
	//==============================================================================================

	private void validateConfig() {

		// Field values are saved before the name check, so they are kept even when validation
		// fails.
		FieldPersistency.save(PhoneConfigInitLite.this);

		KeyboardUtils.hideKeyboard(PhoneConfigInitLite.this, entreprise_name);


		String entreprise_name = this.entreprise_name.getText().toString();

		// isBlank also rejects a name made only of whitespace.
		if(StringUtils.isBlank(entreprise_name)) {
			PhoneMessagePopup popup = new PhoneMessagePopup(PhoneConfigInitLite.this, CommonsCore.getResourceString(R.string.missing_entreprise_name), false);
			popup.show();
		}
		else {
			final PhoneMessagePopup popup = new PhoneMessagePopup(PhoneConfigInitLite.this, CommonsCore.getResourceString(R.string.lite_config_done), false);
			// terminateConfig runs only when the user validates the confirmation popup.
			popup.setOnValidateListener(new PhoneMessagePopup.OnMessagePopupValidatedListener() {
				@Override
				public void onValidated() {
					terminateConfig();
				}
			});
			popup.show();
		}
	}

	private void terminateConfig() {
		// These locals shadow the fields of the same names; the name, which has no local here, is
		// read straight from its EditText below.
		String entreprise_address = this.entreprise_address.getText().toString();
		String entreprise_cp = this.entreprise_cp.getText().toString();
		String entreprise_city = this.entreprise_city.getText().toString();
		String entreprise_country = this.entreprise_country.getText().toString();
		String entreprise_email = this.entreprise_email.getText().toString();
		String entreprise_phone = this.entreprise_phone.getText().toString();
		String entreprise_website = this.entreprise_website.getText().toString();
		String entreprise_siret = this.entreprise_siret.getText().toString();


		// getIntent() is reused as the result, so any extras from the starting intent are returned
		// alongside the company fields.
		PhoneConfigInitLite.this.setResult(CONFIG_LITE_DONE, getIntent()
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
		// Back returns CONFIG_LITE_NOT_DONE with no company extras added.
		PhoneConfigInitLite.this.setResult(CONFIG_LITE_NOT_DONE, getIntent());
		finish();
	}

	//==============================================================================================
	//=				Contenu
	//==============================================================================================
	public static int CONFIG_LITE_DONE = 63;
	/**
	 * These are result codes for the caller. CONFIG_LITE_NOT_DONE is -1, the same value as
	 * Activity.RESULT_OK, so a caller has to compare against these constants.
	 */
	public static int CONFIG_LITE_NOT_DONE = -1;
	/**
	 * These are the extra keys under which terminateConfig returns each field's text.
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
	 * Bound in initContent, which getContentLayout calls, so these fields are null until the
	 * layout is built.
	 */
	EditText entreprise_name;
	EditText entreprise_address;
	EditText entreprise_cp;
	EditText entreprise_city;
	EditText entreprise_country;
	EditText entreprise_email;
	EditText entreprise_phone;
	EditText entreprise_website;
	EditText entreprise_siret;
}
