/*
 * Shows the till preferences stored through MappingManager and writes each change back the moment
 * it happens. These cover the sell-in mode radios, the delays for new clients and new articles,
 * the ticket, e-ticket and invoice toggles, free cashing, and the default VAT rate. The license
 * can hide some controls: Lite hides the invoice box, and Genius hides the till section and the
 * free cashing box. Each handler creates its own MappingManager, so there is no cached config
 * state in the fragment.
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
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ConfigurationPreferences extends Fragment {

	private View layout;
	private EditText newClientDelay;
	private EditText newArticleDelay;
	private Spinner tva;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Every initBlock method looks up views in layout, so layout must be assigned before they
		// run.
		layout = inflater.inflate(R.layout.fragment_configuration_preferences, null);
		initBlockAjoutArticle();
		initBlockNewClient();
		initBlockEdition();
		initBlockEncaissementLibre();
		initBlockTvaSpinner();

		return layout;
	}

	/**
	 * Checks drag only when the stored value equals "rovercash_drag_mode", ignoring case. Any
	 * other value, including null, checks tap. The sell-in listener calls this method again to
	 * re-sync both buttons with storage.
	 */
	private void initBlockAjoutArticle() {
		String sellinModeDrag = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE);
		RadioButton radioSellinModeDrag = (RadioButton) layout.findViewById(R.id.configuration_preferences_drag_mode);
		RadioButton radioSellinModeTap = (RadioButton) layout.findViewById(R.id.configuration_preferences_tap_mode);
		boolean dragModeActivated = StringUtils.equalsIgnoreCase(sellinModeDrag, "rovercash_drag_mode");
		radioSellinModeDrag.setChecked(dragModeActivated);
		radioSellinModeTap.setChecked(!dragModeActivated);

		radioSellinModeDrag.setOnCheckedChangeListener(new OnSellinModeCheckChangedListener("rovercash_drag_mode"));
		radioSellinModeTap.setOnCheckedChangeListener(new OnSellinModeCheckChangedListener("rovercash_tap_mode"));
	}

	private void initBlockNewClient() {
		newClientDelay = (EditText) layout.findViewById(R.id.configuration_client_delay);
		newArticleDelay = (EditText) layout.findViewById(R.id.configuration_article_delay);

		// Stored delays are shown as whole numbers through intValue. The text watchers write edits
		// back.
		newClientDelay.setText("" + new MappingManager().getVariableValue(RoverCashConfig.Variables.CLIENT_NEWEST_DELAY).intValue());
		newArticleDelay.setText("" + new MappingManager().getVariableValue(RoverCashConfig.Variables.ARTICLE_NEWEST_DELAY).intValue());

		newClientDelay.addTextChangedListener(onNewClientDelay);
		newArticleDelay.addTextChangedListener(onNewArticleDelay);
	}

	private void initBlockEdition() {
		CheckBox ticket = (CheckBox) layout.findViewById(R.id.configuration_preferences_ticket);
		CheckBox eticket = (CheckBox) layout.findViewById(R.id.configuration_preferences_eticket);
		CheckBox efacture = (CheckBox) layout.findViewById(R.id.configuration_preferences_facture);

		MappingManager mappingManager = new MappingManager();
		boolean ticketConfig = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE);
		boolean eticketConfig = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE);
		boolean factureConfig = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE);

		ticket.setChecked(ticketConfig);
		eticket.setChecked(eticketConfig);
		efacture.setChecked(factureConfig);

		// The hidden invoice box is still loaded and keeps its listener.
		if(RoverCashLicense.getCurrentLicense().isRoverCashLite()){
			efacture.setVisibility(View.GONE);
		}

		ticket.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_TICKET_ACTIVE));
		eticket.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_ETICKET_ACTIVE));
		efacture.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_FACTURE_ACTIVE));
	}

	private void initBlockEncaissementLibre() {
		CheckBox encaissementLibre = (CheckBox) layout.findViewById(R.id.configuration_preferences_encaissement_libre);

		// Hiding here does not skip loading the stored value or attaching the listener below.
		if(RoverCashLicense.getCurrentLicense().isGenius()){
			layout.findViewById(R.id.param_caisse).setVisibility(View.GONE);
			encaissementLibre.setVisibility(View.GONE);
		}

		MappingManager mappingManager = new MappingManager();
		boolean encaissementLibreConfig = mappingManager.getVariableValue(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE);
		encaissementLibre.setChecked(encaissementLibreConfig);

		encaissementLibre.setOnCheckedChangeListener(new PrefCheckListener(RoverCashConfig.Variables.CAISSE_ENCAISSEMENT_LIBRE_ACTIVE));
	}

	private void initBlockTvaSpinner() {
		// Stays as the selection only when defaultTVA is non-blank and no rate's JSON matches it.
		int locationTVA = 4;
		String defaultTVA = new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA);

		tva = (Spinner) layout.findViewById(R.id.tva);


		// First entry is "any VAT", the rates follow it
		Object[] tvas = new Object[LMBTaxe.getTVAS().size() + 1];
		tvas[0] = CommonsCore.getResourceString(R.string.any_tva);
		for(int i=0, taille=LMBTaxe.getTVAS().size(); i<taille; i++){
			tvas[i + 1] = LMBTaxe.getTVAS().get(i);
			if(defaultTVA != null){
				// Exact string match on the JSON serialisation, the same form the selection
				// listener stores. If several rates match, the last one wins. Example: with rates
				// [a, b, c] and b stored, the index becomes 2.
				if(LMTaxe.toJSONObject((LMTaxe) tvas[i + 1]).toString().equals(defaultTVA)){
					locationTVA = i+1;
				}
			}
		}
		// A blank stored value selects the "any VAT" entry at index 0.
		if (StringUtils.isBlank(defaultTVA)) {
			locationTVA = 0;
		}

		tva.setPrompt(CommonsCore.getResourceString(R.string.choose_tva));


		tva.setAdapter(new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.choose_tva), tvas));
		tva.setSelection(locationTVA);
		tva.setOnItemSelectedListener(onTVASelectedListener);
	}

	/**
	 * Stores the checkbox state as a boolean under its key on every toggle.
	 */
	private static class PrefCheckListener implements CompoundButton.OnCheckedChangeListener {
		private RoverCashVariable configKey;

		private PrefCheckListener(final RoverCashVariable configKey){
			this.configKey = configKey;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			new MappingManager().setVariableValue(configKey, isChecked);
		}
	}

	private final TextWatcher onNewClientDelay = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(StringUtils.isNotBlank(newClientDelay.getText().toString())){
				new MappingManager().setVariableValue(RoverCashConfig.Variables.CLIENT_NEWEST_DELAY, Integer.valueOf(newClientDelay.getText().toString()));
			}
		}
	};

	private final TextWatcher onNewArticleDelay = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(StringUtils.isNotBlank(newArticleDelay.getText().toString())){
				new MappingManager().setVariableValue(RoverCashConfig.Variables.ARTICLE_NEWEST_DELAY, Integer.valueOf(newArticleDelay.getText().toString()));
			}
		}
	};


	private final AdapterView.OnItemSelectedListener onTVASelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if(position == 0){
				new MappingManager().eraseVariableValue(RoverCashConfig.Variables.DEFAUT_TVA);
			}else{
				JSONObject selectedTVA = LMTaxe.toJSONObject((LMTaxe) tva.getSelectedItem());
				new MappingManager().setVariableValue(RoverCashConfig.Variables.DEFAUT_TVA, selectedTVA.toString());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Each radio carries its own mode value. Unchecking only re-syncs the display. Checking stores
	 * that mode first, then re-syncs both radios from the stored value.
	 */
	private class OnSellinModeCheckChangedListener implements CompoundButton.OnCheckedChangeListener{
		private String sellinModeNewValue;

		private OnSellinModeCheckChangedListener(String sellinModeNewValue) {
			this.sellinModeNewValue = sellinModeNewValue;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(!isChecked){
				initBlockAjoutArticle();
				return;
			}
			new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_SELLIN_MODE, sellinModeNewValue);
			initBlockAjoutArticle();
		}
	}
}
