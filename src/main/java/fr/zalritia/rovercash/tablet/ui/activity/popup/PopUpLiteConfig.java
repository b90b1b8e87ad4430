/*
 * Collects the company's identity (name, SIRET, address, postal code, city, country, email, phone,
 * website) and returns it to the caller as result extras. onCreate binds the views with
 * ButterKnife, and FieldPersistency refills them with earlier input. validateConfig saves the
 * input, checks the SIRET length and requires a name, then terminateConfig sends everything back
 * with CONFIG_LITE_DONE. The cross button and back return CONFIG_LITE_NOT_DONE.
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
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.persistency.FieldPersistency;
import fr.zalritia.rovercash.tablet.ui.persistency.StrongEditText;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import org.apache.commons.lang3.StringUtils;

public class PopUpLiteConfig extends Activity {

    /**
     * Result codes the caller reads in onActivityResult; the CONFIG_ENTREPRISE_* strings below are
     * the extra keys each field is returned under.
     */
    public static int CONFIG_LITE_DONE = 63;
    public static int CONFIG_LITE_NOT_DONE = -1;

    public static String CONFIG_ENTREPRISE_NAME = "entreprise_name";
    public static String CONFIG_ENTREPRISE_ADDRESS = "entreprise_address";
    public static String CONFIG_ENTREPRISE_CP = "entreprise_cp";
    public static String CONFIG_ENTREPRISE_CITY = "entreprise_city";
    public static String CONFIG_ENTREPRISE_COUNTRY = "entreprise_country";
    public static String CONFIG_ENTREPRISE_EMAIL = "entreprise_email";
    public static String CONFIG_ENTREPRISE_PHONE = "entreprise_phone";
    public static String CONFIG_ENTREPRISE_WEBSITE = "entreprise_website";
    public static String CONFIG_ENTREPRISE_SIRET = "entreprise_siret";

    @StrongEditText
    @InjectView(R.id.entreprise_name) EditText entreprise_name;

    @StrongEditText
    @InjectView(R.id.entreprise_siret) EditText entreprise_siret;

    @StrongEditText
    @InjectView(R.id.entreprise_address) EditText entreprise_address;

    @StrongEditText
    @InjectView(R.id.entreprise_cp) EditText entreprise_cp;

    @StrongEditText
    @InjectView(R.id.entreprise_city) EditText entreprise_city;

    @StrongEditText
    @InjectView(R.id.entreprise_country) EditText entreprise_country;

    @StrongEditText
    @InjectView(R.id.entreprise_email) EditText entreprise_email;

    @StrongEditText
    @InjectView(R.id.entreprise_phone) EditText entreprise_phone;

    @StrongEditText
    @InjectView(R.id.entreprise_website) EditText entreprise_website;

    @InjectView(R.id.cross) View cross;

    @InjectView(R.id.valider) Button valider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_config_app_lite);
        // Binding has to follow setContentView, since the views exist only after inflation, and
        // precede restore and the listeners, which use the bound fields.
        ButterKnife.inject(this);
        FieldPersistency.restore(this);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBackPressed already sets CONFIG_LITE_NOT_DONE with the intent and finishes.
                onBackPressed();
                setResult(CONFIG_LITE_NOT_DONE);
            }
        } );

        // Any editor action on the last field, not only Done, triggers validation.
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

    /**
     * Saves the fields first, so input survives even when validation fails. A blank SIRET is
     * accepted; otherwise only its length is checked and must be 9 or 14 characters: "123456789"
     * passes, a 10-character value shows the error toast. The company name must not be blank.
     */
    private void validateConfig() {
        FieldPersistency.save(this);
        KeyboardUtils.hideKeyboard(this, entreprise_name);
        String companySiret = entreprise_siret.getText().toString();
        if(!StringUtils.isBlank(companySiret) && StringUtils.length(companySiret) != 9 && StringUtils.length(companySiret) != 14) {
            ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.error_siret));
            popup.show();
        }else {
            String entreprise_name = this.entreprise_name.getText().toString();
            if(StringUtils.isBlank(entreprise_name)){
                ToastPopup popup = new ToastPopup(this, CommonsCore.getResourceString(R.string.missing_entreprise_name));
                popup.show();
            }else{
                terminateConfig();
            }
        }
    }

    /**
     * Reuses the launching intent as the result data and adds each field under its key; the name
     * is read straight from its view, since it has no local copy here.
     */
    private void terminateConfig() {

        String entreprise_address = this.entreprise_address.getText().toString();
        String entreprise_cp = this.entreprise_cp.getText().toString();
        String entreprise_city = this.entreprise_city.getText().toString();
        String entreprise_country = this.entreprise_country.getText().toString();
        String entreprise_email = this.entreprise_email.getText().toString();
        String entreprise_phone = this.entreprise_phone.getText().toString();
        String entreprise_website = this.entreprise_website.getText().toString();
        String entreprise_siret = this.entreprise_siret.getText().toString();

        setResult( CONFIG_LITE_DONE,
                getIntent()
                .putExtra(CONFIG_ENTREPRISE_NAME, entreprise_name.getText().toString())
                .putExtra(CONFIG_ENTREPRISE_ADDRESS, entreprise_address)
                .putExtra(CONFIG_ENTREPRISE_CP, entreprise_cp)
                .putExtra(CONFIG_ENTREPRISE_CITY, entreprise_city)
                .putExtra(CONFIG_ENTREPRISE_COUNTRY, entreprise_country)
                .putExtra(CONFIG_ENTREPRISE_EMAIL, entreprise_email)
                .putExtra(CONFIG_ENTREPRISE_PHONE, entreprise_phone)
                .putExtra(CONFIG_ENTREPRISE_WEBSITE, entreprise_website)
                .putExtra(CONFIG_ENTREPRISE_SIRET, entreprise_siret)
        );

        finish();
    }

    /**
     * Back returns CONFIG_LITE_NOT_DONE with the launching intent unchanged.
     */
    @Override
    public void onBackPressed() {
        setResult(CONFIG_LITE_NOT_DONE, getIntent());
        finish();
    }

}
