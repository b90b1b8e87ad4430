/*
 * Settings screen for display preferences: article mode on the home page, which variant articles
 * are listed, the search result limit, the date format and how dates are shown. Each init block
 * reads one stored variable through MappingManager, checks the radio button that matches it and
 * attaches listeners. When a button becomes checked, its listener writes that button's value back
 * and re-runs the same init block, so the buttons follow the stored value. The result-limit field
 * is saved on each edit and also pushed into LMBSelect's static request limit.
 */
package fr.zalritia.rovercash.tablet.ui.activity.fragment.configuration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class ConfigurationAffichage extends Fragment {
    private TextView maxResultsToDisplay;
    /**
     * Root view inflated in onCreateView; every init block and listener looks up its widgets in
     * it, so it must be set before any of them run.
     */
    private View layout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned before the init calls because each of them reads widgets from this field.
        layout = inflater.inflate(R.layout.fragment_configuration_affichage, null);
        initBlockArticleDisplay();
        initBlockDeclinaison();
        initBlockRecherche();
        initBlockDateFormat();
        initBlockDatePref();
        return layout;
    }

    /**
    * Init le format d'affichage (icon ou liste) des article sur la page d'accueil.
     */
    private void initBlockArticleDisplay() {
        RadioButton modeListButton = (RadioButton) layout.findViewById(R.id.configuration_preferences_accueil_list);
        RadioButton modeIconButton = (RadioButton) layout.findViewById(R.id.configuration_preferences_accueil_icons);

        // The comparison ignores case, and any other stored value, null included, selects list
        // mode.
        boolean selectedIcon = StringUtils.equalsIgnoreCase((String) new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE), "rovercash_icon_mode");
        // Both buttons are set here, before the new listeners are attached, so this initial state
        // is not written back through them.
        modeListButton.setChecked(!selectedIcon);
        modeIconButton.setChecked(selectedIcon);
        // Each button gets a listener holding the literal value it stores; re-running this block
        // swaps in fresh listeners.
        modeIconButton.setOnCheckedChangeListener(new OnAffModeCheckChangedListener("rovercash_icon_mode"));
        modeListButton.setOnCheckedChangeListener(new OnAffModeCheckChangedListener("rovercash_list_mode"));
    }

    /**
     * Init la section permettant choix d'affichage les articles déclinaisons dans la rubrique articles.
     */
    private void initBlockDeclinaison(){
        RadioButton affichageArticleParent = (RadioButton) layout.findViewById(R.id.declinaisons_articles_affichage_parent);
        RadioButton affichageArticleEnfant = (RadioButton) layout.findViewById(R.id.declinaisons_articles_affichage_enfants);

        // StringUtils.equals accepts null, and any value other than the parent mode selects the
        // child-article button.
        if (StringUtils.equals((String) new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE) , "rovercash_affichage_article_parent")) {
            affichageArticleParent.setChecked(true);
        } else {
            affichageArticleEnfant.setChecked(true);
        }

        affichageArticleParent.setOnCheckedChangeListener(new OnDisplayDeclinaisonsChangedListener("rovercash_affichage_article_parent"));
        affichageArticleEnfant.setOnCheckedChangeListener(new OnDisplayDeclinaisonsChangedListener("rovercash_affichage_articles_enfants"));

    }

    private void initBlockRecherche(){
        maxResultsToDisplay = (EditText) layout.findViewById(R.id.configuration_max_results_to_display_editText);
        // The stored limit is shown as integer text, so 50 becomes "50", before the watcher is
        // attached so that this setText does not save it again.
        maxResultsToDisplay.setText( (new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_MAX_RESULTS_TO_DISPLAY).intValue() + "") );
        maxResultsToDisplay.addTextChangedListener(onMaxResultsToDisplay);
    }

    /**
     * Init le format de date.
     */
    private void initBlockDateFormat(){
        RadioButton french_format = (RadioButton) layout.findViewById(R.id.configuration_preferences_format_fr);
        RadioButton us_format = (RadioButton) layout.findViewById(R.id.configuration_preferences_format_us);
        RadioButton uk_format = (RadioButton) layout.findViewById(R.id.configuration_preferences_format_uk);

        String actual_format = (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.DATE_FORMATTER);

        // These patterns contain no regex metacharacters, so matches() acts as an exact
        // whole-string comparison; any unrecognised value falls through to the UK button.
        if (actual_format.matches("french_formatter"))
            french_format.setChecked(true);
        else if (actual_format.matches("us_formatter"))
            us_format.setChecked(true);
        else
            uk_format.setChecked(true);

        french_format.setOnCheckedChangeListener(new OnDateFormatChange("french_formatter"));
        us_format.setOnCheckedChangeListener(new OnDateFormatChange("us_formatter"));
        uk_format.setOnCheckedChangeListener(new OnDateFormatChange("uk_formatter"));
    }

    /**
     * Init le format d'affichage des dates.
     */
    private void initBlockDatePref(){
        String actual_display = (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_DATE_DISPLAY);

        RadioButton only_date = (RadioButton) layout.findViewById(R.id.configuration_preferences_only_date);
        RadioButton date_and_time = (RadioButton) layout.findViewById(R.id.configuration_preferences_date_and_time);
        RadioButton or_date_or_time = (RadioButton) layout.findViewById(R.id.configuration_preferences_date_or_time);

        // Same exact-match chain as the date format block; anything other than the first two
        // values checks the date-or-time button.
        if (actual_display.matches("rovercash_display_only_date"))
            only_date.setChecked(true);
        else if (actual_display.matches("rovercash_date_and_time"))
            date_and_time.setChecked(true);
        else
            or_date_or_time.setChecked(true);

        only_date.setOnCheckedChangeListener(new OnDateDisplayChange("rovercash_display_only_date"));
        date_and_time.setOnCheckedChangeListener(new OnDateDisplayChange("rovercash_date_and_time"));
        or_date_or_time.setOnCheckedChangeListener(new OnDateDisplayChange("rovercash_date_or_time"));
    }

    /**
     * Stores the date display choice tied to one button when that button becomes checked, then
     * refreshes the date display block.
     */
    private class OnDateDisplayChange implements RadioButton.OnCheckedChangeListener {
        private String dateDisplay;
        private OnDateDisplayChange(String dateDisplay){
            this.dateDisplay = dateDisplay;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unchecking is ignored because the newly checked sibling triggers its own listener
            // and saves its own value.
            if(isChecked) {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_DATE_DISPLAY, dateDisplay);
                initBlockDatePref();
            }
        }
    }

    /**
     * Stores the date format key tied to one button when it is checked, then redraws the format
     * buttons from the stored value.
     */
    private class OnDateFormatChange implements RadioButton.OnCheckedChangeListener{
        private String dateFormat;
        private OnDateFormatChange(String dateFormat){
            this.dateFormat = dateFormat;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.DATE_FORMATTER, dateFormat);
                initBlockDateFormat();
            }
        }
    }

    /**
     * Stores the variant display mode for one button; both the checked and the unchecked event
     * re-run the block so the buttons are redrawn from storage.
     */
    private class OnDisplayDeclinaisonsChangedListener implements RadioButton.OnCheckedChangeListener{

        private String displayDeclinaisonsNewValue;

        private OnDisplayDeclinaisonsChangedListener(String displayDeclinaisonsNewValue){
            this.displayDeclinaisonsNewValue = displayDeclinaisonsNewValue;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The unchecked button only refreshes from storage without saving anything.
            if(!isChecked) {
                //Ignoring.
                initBlockDeclinaison();
            }else{
                new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_AFFICHAGE_DECLINAISON_ARTICLE_MODE , displayDeclinaisonsNewValue);
                initBlockDeclinaison();
            }
        }
    }

    /**
     * Saves the home-page article mode for its button and redraws the block after either kind of
     * change.
     */
    private class OnAffModeCheckChangedListener implements RadioButton.OnCheckedChangeListener{
        private String affModeNewValue;

        private OnAffModeCheckChangedListener(String affModeNewValue){
            this.affModeNewValue = affModeNewValue;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(!isChecked) {
                //Ignoring.
                initBlockArticleDisplay();
            }else{
                new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_ACCUEIL_ARTICLE_MODE , affModeNewValue);
                initBlockArticleDisplay();
            }
        }
    }

    /**
     * Saves the result limit after each edit; the two earlier callbacks are left empty.
     */
    private final TextWatcher onMaxResultsToDisplay = new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Blank text is skipped, so emptying the field keeps the last saved limit until a
            // number is typed.
            if(StringUtils.isNotBlank(maxResultsToDisplay.getText().toString())) {
                // The text is parsed as an int, so typing "25" stores 25 under the max-results
                // variable.
                new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_MAX_RESULTS_TO_DISPLAY, Integer.valueOf(maxResultsToDisplay.getText().toString()));
                // The same number goes into the static LMBSelect limit, so later queries use the
                // new value without reading the configuration again.
                LMBSelect.LIMIT_BY_REQUEST =  Integer.valueOf(maxResultsToDisplay.getText().toString());
            }
        }
    };
}
