/*
 * Builds a phone preferences screen that loads configuration values through MappingManager into
 * check boxes, radio buttons and number fields, and writes each user change straight back.
 * getContentLayout inflates the view into the shared layout field, which every init method reads,
 * so it must be assigned before any of them runs. Each init method creates its own MappingManager,
 * and each listener creates a fresh one per change. There is no separate save step, because edits
 * are stored as they happen. The two radio blocks re-run their init method after a change, which
 * re-reads the stored value to set the buttons again.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;

import org.apache.commons.lang3.StringUtils;

public class PhoneConfigPref extends LMBPhoneActivity {

    /**
     * Root view of the screen, assigned in getContentLayout; the init methods and the listeners
     * that call them find their views here and would fail with a null reference before inflation.
     */
    private LinearLayout layout;

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.preferences);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent) {
        // Inflated without attaching to parent because the view is returned to the caller, which
        // places it.
        layout = (LinearLayout) inflater.inflate(R.layout.p_config_pref, parent, false);
        hideFooter();
        setHeaderOnBackArrow();
        hideHeaderImgRight();
        // Each block fills its widgets from stored values before attaching listeners, so building
        // the screen does not write anything back.
        initBlockEdition();
        initBlockDeclinaison();
        initBlockDateFormat();
        initBlockStats();
        return layout;
    }

    @Override
    public void onBackPressed() {
        // Calls finish after the base handling so the screen closes; nothing is pending to save
        // because every change was already stored.
        super.onBackPressed();
        finish();
    }

    private void initBlockStats() {
        EditText dayCaHt = layout.findViewById(R.id.ca_ht_q);
        EditText dayCaTtc = layout.findViewById(R.id.ca_ttc_q);
        EditText dayMargin = layout.findViewById(R.id.marge_q);
        EditText dayCustomers = layout.findViewById(R.id.client_q);
        EditText dayTic = layout.findViewById(R.id.tic_q);
        EditText mensualCaHt = layout.findViewById(R.id.ca_ht_m);
        EditText mensualCaTtc = layout.findViewById(R.id.ca_ttc_m);
        EditText mensualMargin = layout.findViewById(R.id.marge_m);
        EditText mensualCustomers = layout.findViewById(R.id.client_m);
        EditText mensualTic = layout.findViewById(R.id.tic_m);
        MappingManager manager = new MappingManager();
        // String concatenation turns whatever value is stored into text, so a stored 1500 shows as
        // "1500" and a null would show as "null".
        dayCaHt.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_CA_HT_DAYLY));
        dayCaTtc.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_CA_TTC_DAYLY));
        dayMargin.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_MARGES_DAYLY));
        dayTic.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_NB_TIC_DAYLY));
        dayCustomers.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_NB_CLIENTS_DAYLY));
        mensualCaHt.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_CA_HT_MENSUAL));
        mensualCaTtc.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_CA_TTC_MENSUAL));
        mensualMargin.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_MARGES_MENSUAL));
        mensualTic.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_NB_TIC_MENSUAL));
        mensualCustomers.setText("" + manager.getVariableValue(RoverCashConfig.Variables.GOAL_NB_CLIENTS_MENSUAL));

        // Watchers are added only after the fields are filled, so the setText calls above trigger
        // no writes.
        dayCaHt.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_CA_HT_DAYLY, dayCaHt));
        dayCaTtc.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_CA_TTC_DAYLY, dayCaTtc));
        dayMargin.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_MARGES_DAYLY, dayMargin));
        dayTic.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_NB_TIC_DAYLY, dayTic));
        dayCustomers.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_NB_CLIENTS_DAYLY, dayCustomers));
        mensualCaHt.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_CA_HT_MENSUAL, mensualCaHt));
        mensualCaTtc.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_CA_TTC_MENSUAL, mensualCaTtc));
        mensualMargin.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_MARGES_MENSUAL, mensualMargin));
        mensualTic.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_NB_TIC_MENSUAL, mensualTic));
        mensualCustomers.addTextChangedListener(new OnStatChanged(RoverCashConfig.Variables.GOAL_NB_CLIENTS_MENSUAL, mensualCustomers));
    }

    private void initBlockEdition(){
        CheckBox ticket = layout.findViewById(R.id.configuration_preferences_ticket);
        CheckBox eticket = layout.findViewById(R.id.configuration_preferences_eticket);
        CheckBox efacture = layout.findViewById(R.id.configuration_preferences_facture);
        MappingManager manager = new MappingManager();
        // The casts unbox the stored values, so each of these variables must hold a non-null
        // Boolean or the cast throws and the screen fails to build.
        boolean ticketConfig = (boolean) manager.getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
        boolean eticketConfig = (boolean) manager.getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
        boolean factureConfig = (boolean) manager.getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);
        ticket.setChecked(ticketConfig);
        eticket.setChecked(eticketConfig);
        efacture.setChecked(factureConfig);

        // On a lite license the e-ticket and invoice boxes are hidden; their listeners are still
        // attached below, but a hidden box cannot be toggled by the user.
        if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
            eticket.setVisibility(View.GONE);
            efacture.setVisibility(View.GONE);
        }
        ticket.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE));
        eticket.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE));
        efacture.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE));
    }
    private void initBlockDeclinaison(){
        RadioButton displayArticlesParent = layout.findViewById(R.id.declinaisons_articles_affichage_parent);
        RadioButton displayArticlesEnfants = layout.findViewById(R.id.declinaisons_articles_affichage_enfants);
        String displayArticles = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE);
        // StringUtils.equals is null-safe, so any stored value other than the parent mode,
        // including null, checks the children button.
        if(StringUtils.equals(displayArticles, "rovercash_affichage_article_parent")){
            displayArticlesParent.setChecked(true);
        } else {
            displayArticlesEnfants.setChecked(true);
        }
        displayArticlesParent.setOnCheckedChangeListener(new OnDisplayDeclinaisonsChangedListener("rovercash_affichage_article_parent"));
        displayArticlesEnfants.setOnCheckedChangeListener(new OnDisplayDeclinaisonsChangedListener("rovercash_affichage_articles_enfants"));

    }
    private void initBlockDateFormat(){
        RadioButton french = layout.findViewById(R.id.configuration_preferences_format_fr);
        RadioButton us = layout.findViewById(R.id.configuration_preferences_format_us);
        RadioButton uk = layout.findViewById(R.id.configuration_preferences_format_uk);
        String dateFormat = new MappingManager().getVariableValue(RoverCashConfig.Variables.DATE_FORMATTER);
        // matches takes a regular expression, but these strings have no special characters, so it
        // acts as a whole-string comparison; any value other than the French or US key checks the
        // UK button, and a null stored value would throw here.
        if(dateFormat.matches("french_formatter")){
            french.setChecked(true);
        } else if (dateFormat.matches("us_formatter")){
            us.setChecked(true);
        } else {
            uk.setChecked(true);
        }
        french.setOnCheckedChangeListener(new OnDateFormatChange("french_formatter"));
        us.setOnCheckedChangeListener(new OnDateFormatChange("us_formatter"));
        uk.setOnCheckedChangeListener(new OnDateFormatChange("uk_formatter"));
    }

    /**
     * Stores the new checked state under its variable on every toggle; it needs no reference to
     * the activity, so it is static.
     */
    private static class PrefCheckListener implements CompoundButton.OnCheckedChangeListener{
        private RoverCashVariable configKey;

        private PrefCheckListener(RoverCashVariable configKey){
            this.configKey = configKey;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new MappingManager().setVariableValue(configKey, isChecked);
        }
    }

    /**
     * Stores the field's text as an integer goal under its variable on each edit.
     */
    private class OnStatChanged implements TextWatcher {
        private RoverCashVariable configKey;
        private EditText text;

        public OnStatChanged(RoverCashVariable key, EditText text){
            super();
            this.configKey = key;
            this.text = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank text is skipped, so clearing a field keeps the previous stored goal. Text such
            // as "12.5" or a number beyond the int range makes Integer.valueOf throw; the catch
            // discards it, so the stored value stays as it was, while "1500" is stored as 1500.
            if(StringUtils.isNotBlank(text.getText().toString())){
                try {
                    new MappingManager().setVariableValue(configKey, Integer.valueOf(text.getText().toString()));
                } catch (Exception e){

                }
            }
        }
    }

    /**
     * Stores the article display mode bound to its button when that button becomes checked.
     */
    private class OnDisplayDeclinaisonsChangedListener implements CompoundButton.OnCheckedChangeListener{
        private String displayDeclinaisonsNewValue;

        private OnDisplayDeclinaisonsChangedListener(String displayDeclinaisonsNewValue){
            this.displayDeclinaisonsNewValue = displayDeclinaisonsNewValue;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // An uncheck writes nothing and only rebuilds the block from the stored value; a check
            // first stores this button's mode, then rebuilds, so the buttons always end up
            // matching what is stored.
            if(!isChecked){
                initBlockDeclinaison();
            } else {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE, displayDeclinaisonsNewValue);
                initBlockDeclinaison();
            }
        }
    }

    /**
     * Stores the date format bound to its button when that button becomes checked.
     */
    private class OnDateFormatChange implements CompoundButton.OnCheckedChangeListener {
        private String dateFormat;

        private OnDateFormatChange(String dateFormat){
            this.dateFormat = dateFormat;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only the newly checked button writes and rebuilds; uncheck events are ignored,
            // unlike the display mode listener, which rebuilds on both.
            if(isChecked){
                new MappingManager().setVariableValue(RoverCashConfig.Variables.DATE_FORMATTER, dateFormat);
                initBlockDateFormat();
            }
        }
    }
}
