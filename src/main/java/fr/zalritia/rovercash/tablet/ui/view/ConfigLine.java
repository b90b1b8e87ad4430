/*
 * Describes one labelled setting row and builds its widget from a Type and a template object: a
 * button, checkboxes, radio buttons, a text field or a drop-down. generateViewLine inflates the
 * row layout with the label and appends the widget that generateViewContent picks by type. Every
 * widget's change listener calls back into the owning ConfigBlock's invalidate(), so
 * setConfigBlock must run first; ConfigBlock's constructor does this for every line it receives.
 * For the CHECK and RADIO types, the template must be an Object[] and each non-blank entry becomes
 * one option.
 */
package fr.zalritia.rovercash.tablet.ui.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.RoverCashApplication;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class ConfigLine {

    /**
     * Picks which generateViewContent* method builds the widget; each value expects its own
     * template shape.
     */
    public enum Type {
        INPUT,
        SELECT,
        RADIO,
        CHECK,
        BUTTON
    };

    private Context context;
    private String label;
    Object template;// Object[] | String[] | String | Pair
    private String configKey;
    private Type type;
    private ConfigBlock configBlock;

    /**
     * Shared by every checkbox of the line and fires on both check and uncheck. It edits a
     * '|'-joined list of values. Checking appends "|value" unless the value is already there as
     * the first, last, middle or only entry. Unchecking removes it, so "A|B" with B unchecked
     * becomes "A" and "A|B|C" becomes "A|C".
     */
    private CompoundButton.OnCheckedChangeListener configCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView instanceof CheckBox){
                CheckBox cbx = ((CheckBox) buttonView);
                String value = cbx.getText().toString();
                MappingManager dictionnary = new MappingManager();
                String currentValue = "";
                if(isChecked){
                    // An empty list takes the value as its only entry. The duplicate test below
                    // then sees a full match and appends nothing.
                    if(StringUtils.isEmpty(currentValue)){
                        currentValue = value;
                    }
                    if(currentValue.startsWith(value+"|") || currentValue.endsWith("|"+value) || currentValue.contains("|"+value+"|") || currentValue.matches(value)){
                        //deja clique
                    }else{
                        currentValue = currentValue + "|"+value;
                    }
                }else{
                    // matches treats value as a regular expression, while the other branches quote
                    // it with Pattern.quote so '|' and other symbols are taken literally.
                    if(currentValue.matches(value)){
                        currentValue = "";
                    }else if(currentValue.startsWith(value+"|")){
                        currentValue = currentValue.replaceFirst(Pattern.quote(value+"|"), "");
                    }else if(currentValue.endsWith("|"+value)){
                        currentValue = currentValue.replaceFirst(Pattern.quote("|" + value), "");
                    }else if(currentValue.contains("|"+value+"|")){
                        currentValue = currentValue = currentValue.replaceFirst(Pattern.quote("|" + value + "|"), "|");
                    }
                }
                configBlock.invalidate();
            }
        }
    };

    /**
     * In a RadioGroup, switching the choice fires this for both the unchecked and the newly
     * checked button, so the block is redrawn twice.
     */
    private CompoundButton.OnCheckedChangeListener configRadioCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(buttonView instanceof RadioButton){
                RadioButton rdb = ((RadioButton) buttonView);
                String value = rdb.getText().toString();
                MappingManager dictionnary = new MappingManager();
                configBlock.invalidate();
            }
        }
    };

    public ConfigLine(Context context, String label, String configKey, Type type, Object template) {
        this.context = context;
        this.label = label;
        this.configKey = configKey;
        this.type = type;
        this.template = template;
    }

    public void setConfigBlock(ConfigBlock configBlock) {
        this.configBlock = configBlock;
    }

    /**
     * The row is inflated through the application context, while its widgets are built with the
     * context given to the constructor.
     */
    public View generateViewLine() {
        LayoutInflater layoutInflater = (LayoutInflater) RoverCashApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.config_block_line_old, null, false);

        TextView label = (TextView) view.findViewById(R.id.config_block_line_label);
        label.setText(this.label);

        View content = generateViewContent();
        view.addView(content);

        return view;
    }

    private View generateViewContent() {
        // A width of 0 with weight 2 lets the parent LinearLayout share its width by weight. The
        // 200 px left padding indents every widget.
        LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2);
        parmas.setMargins(0, 10, 0, 10);

        LinearLayout view = new LinearLayout(context);
        view.setLayoutParams(parmas);
        view.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        view.setPadding(200, 0, 0, 0);

        // The enum values are distinct, so at most one branch adds a widget. A null type returns
        // the empty container.
        if (this.type == Type.BUTTON) {
            View viewSpec = generateViewContentButton();
            view.addView(viewSpec);
        }

        if(this.type == Type.CHECK){
            View viewSpec = generateViewContentCheck();
            view.addView(viewSpec);
        }

        if (this.type == Type.INPUT) {
            View viewSpec = generateViewContentInput();
            view.addView(viewSpec);
        }

        if(this.type == Type.RADIO){
            View viewSpec = generateViewContentRadio();
            view.addView(viewSpec);
        }

        if (this.type == Type.SELECT) {
            View viewSpec = generateViewContentSelect();
            view.addView(viewSpec);
        }

        return view;
    }

    private View generateViewContentButton() {
        Button button = new Button(context);
        button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setPadding(20, 5, 20, 5);
        button.setTextAppearance(context, R.style.btn_connexion);
        // Expects a Pair of label and click listener. Each half is applied only if it has the
        // right type, so a Pair with other types gives a blank button with no action.
        if(this.template != null && this.template instanceof Pair) {
            Pair<Object, Object> pai = (Pair<Object, Object>) this.template;
            if (pai.first instanceof String) {
                button.setText(pai.first.toString());
            }
            if (pai.second instanceof View.OnClickListener) {
                button.setOnClickListener((View.OnClickListener) pai.second);
            }
        }

        return button;
    }

    private View generateViewContentCheck(){
        LinearLayout thisView = new LinearLayout(context);
        thisView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thisView.setOrientation(LinearLayout.VERTICAL);
        thisView.setPadding(20, 5, 20, 5);
        if(this.template != null && this.template instanceof Object[]){
            MappingManager dictionnary = new MappingManager();
            Object[] datas = (Object[]) this.template;
            for(Object data : datas) {
                // Blank entries are skipped, so the number of checkboxes can be smaller than the
                // array length.
                if(StringUtils.isBlank(data.toString())){
                    continue;
                }
                CheckBox checkBox = new CheckBox(this.context);
                checkBox.setText(data.toString());
                checkBox.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
                checkBox.setTextSize(18f);
                
                checkBox.setOnCheckedChangeListener(configCheckChangedListener);
                thisView.addView(checkBox);
            }
        }
        return thisView;
    }

    private View generateViewContentRadio(){
        LinearLayout thisView = new LinearLayout(context);
        thisView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        thisView.setOrientation(LinearLayout.VERTICAL);
        thisView.setPadding(20, 5, 20, 5);
        if(this.template != null && this.template instanceof Object[]){
            MappingManager dictionnary = new MappingManager();
            String currentValue = "";
            Object[] datas = (Object[]) this.template;
            RadioGroup radioGroup = new RadioGroup(context);
            for(Object data : datas) {
                if(StringUtils.isBlank(data.toString())){
                    continue;
                }
                RadioButton radioButton = new RadioButton(this.context);
                // Each button goes into the RadioGroup before it may be checked, so the group
                // keeps at most one option selected.
                radioGroup.addView(radioButton);
                radioButton.setText(data.toString());
                radioButton.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
                radioButton.setTextSize(18f);
                // The entry text is tested as a regular expression against the whole of
                // currentValue. The listener is attached only afterwards, so this initial check
                // does not trigger a redraw.
                if(data.toString().matches(currentValue)){
                    radioButton.setChecked(true);
                }
                radioButton.setOnCheckedChangeListener(configRadioCheckChangedListener);
            }
            thisView.addView(radioGroup);
        }
        return thisView;
    }

    private View generateViewContentInput() {
        EditText editText = new EditText(context);
        // Fixed width of 400 px.
        editText.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setPadding(20, 5, 20, 5);
        editText.setBackgroundResource(R.drawable.dr_contour_grey_rounded);

        // A String template becomes the hint. Only then are the text style and change watcher
        // applied; any other template gives a plain, unwatched field.
        if(this.template != null && this.template instanceof String){
            editText.setHint(this.template.toString());
            editText.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
            editText.setTextSize(18f);
            MappingManager dictionnary = new MappingManager();
            String currentValue = "";
            if(StringUtils.isNotBlank(currentValue)){
                editText.setText(currentValue);
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, including each typed character.
                    configBlock.invalidate();
                }
            });
        }

        return editText;
    }

    private View generateViewContentSelect() {
        Spinner spinner = new Spinner(context);
        // Fixed width of 250 px. Only a String[] template fills the spinner; anything else leaves
        // it empty.
        spinner.setLayoutParams(new ViewGroup.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT));
        spinner.setPadding(20, 5, 20, 5);

        if(this.template != null){
            if(this.template instanceof String[]){
                String[] inputs = (String[]) this.template;
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.config_spinner_text, inputs);
                spinner.setAdapter(dataAdapter);

                if(this.template instanceof String[]){
                    MappingManager dictionnary = new MappingManager();
                    String matching = "";
                    try{
                        // The stored value is read as an item index. An empty or non-numeric
                        // string makes parseInt throw, and the catch leaves the spinner on its
                        // default first item.
                        Integer sName = Integer.parseInt(matching);
                        spinner.setSelection(sName);
                    } catch (Exception e){

                    }
                }

                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        configBlock.invalidate();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
            }
        }

        return spinner;
    }
}
