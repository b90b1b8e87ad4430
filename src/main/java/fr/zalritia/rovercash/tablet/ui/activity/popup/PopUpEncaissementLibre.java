/*
 * Lets the user edit a free article line (label, quantity, unit price including tax, discount, tax
 * rate and comment) and adds it to the current document. onCreate fills the fields from the
 * article passed in the intent, and a text watcher re-runs calculateTotAmt on each edit of price,
 * quantity or discount to refresh the total hint. The shared promTypeIsPercent flag and the remise
 * field let the % / currency toggle show the same discount in the other unit. onClick re-parses
 * and checks every field, builds the line's article, tax and discount, appends the line to the
 * document from CurrentDocumentHolder, then closes.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpEncaissementLibre extends Activity implements  View.OnClickListener {

    public static final String ARTICLE = "article";

    private LMBArticle article;

    private EditText lib;
    private EditText qty;
    private EditText pu;
    private EditText prom;
    private EditText promType;
    /**
     * True while the discount field holds a percentage, false while it holds an amount; the
     * promType tap flips it, and both calculateTotAmt and onClick read it.
     */
    private boolean promTypeIsPercent = true;
    private EditText ptot;
    private EditText commentaire;

    private Spinner taxSpinner;
    /**
     * Holds the last discount built by calculateTotAmt, so the unit toggle can show it in the
     * other unit; it starts as LMBRemise.ZERO so a toggle before any valid computation still has a
     * value.
     */
    private LMBRemise remise = LMBRemise.ZERO;

    /**
     * Selected tax, set from the spinner; null when the spinner's first entry is chosen, in which
     * case onClick falls back to the configured default tax.
     */
    private LMTaxe taxe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.popup_encaissement_libre);

        // The launching intent must carry the LMBArticle under ARTICLE; getExtras() returns null
        // when the intent has no extras at all.
        article = getIntent().getExtras().getParcelable(ARTICLE);
        promTypeIsPercent = true;

        lib = (EditText) findViewById(R.id.editLib);
        qty = (EditText) findViewById(R.id.editQt);
        pu = (EditText) findViewById(R.id.editPu);
        prom = (EditText) findViewById(R.id.editRemise);
        promType = (EditText) findViewById(R.id.Prct);
        ptot = (EditText) findViewById(R.id.editPt);
        commentaire = (EditText) findViewById(R.id.editCom);
        taxSpinner = (Spinner) findViewById(R.id.editTax);

        lib.setText(article.getDataAsString("lib"));
        qty.setText("1");
        pu.setText(article.getDataAsString("pu_ttc"));
        prom.setText("0.00");
        promType.setText("%");
        commentaire.setText("");

        // Runs once before the watchers are attached, so the setText calls above trigger no
        // recalculation and this call shows the first total.
        calculateTotAmt();

        findViewById(R.id.buttonEncaisser).setOnClickListener(this);

        findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Any edit of price, quantity or discount recomputes the total hint through onInputKeyed.
        pu.addTextChangedListener(onInputKeyed);
        qty.addTextChangedListener(onInputKeyed);
        prom.addTextChangedListener(onInputKeyed);

        promType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new text comes from the last computed remise, and setText fires the watcher,
                // which rebuilds remise from that text under the new unit.
                promTypeIsPercent = !promTypeIsPercent;
                if (promTypeIsPercent) {
                    promType.setText("%");
                    prom.setText("" + remise.getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString());
                } else {
                    // The currency symbol is read from a string resource and rendered as HTML.
                    promType.setText(Html.fromHtml(CommonsCore.getResourceString(R.string.devise)));
                    prom.setText("" + remise.getRemiseAmt(false).setScale(2, RoundingMode.HALF_UP).toPlainString());
                }
            }
        });

        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        // A current seller without line-discount rights can't focus the discount field or its unit
        // toggle; with no current seller nothing is restricted.
        if (vendeur != null && (!vendeur.canAdminRemiserLigne())) {
            prom.setFocusable(false);
            promType.setFocusable(false);
        }

        initTaxSpinner();

        // The Done action on the comment keyboard takes the same path as a tap on the collect
        // button.
        commentaire.setImeActionLabel("Ajouter", EditorInfo.IME_ACTION_DONE);
        commentaire.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(findViewById(R.id.buttonEncaisser));
                }
                return true;
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /**
     * Copies LMBTaxe.getTVAS() into tvas and sets up the spinner with the default tax from
     * DEFAUT_TVA as its label. The listener and the preselection both treat spinner position 0 as
     * an extra entry ahead of tvas, so position p maps to tvas[p - 1] and position 0 to null. If
     * the default tax JSON fails to parse, no adapter is set and taxe is left unset.
     */
    private void initTaxSpinner() {
        final Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        int i;
        for (i = 0; i < LMBTaxe.getTVAS().size(); i++) {
            tvas[i] = LMBTaxe.getTVAS().get(i);
        }

        try {
            JSONObject TVA = new JSONObject(new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA));
            taxe = LMTaxe.fromJSONObject(TVA);
            taxSpinner.setPrompt(taxe.toString());
            taxSpinner.setAdapter(new LMBSpinnerAdapterNicer(taxe.toString(), tvas));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        taxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position > 0) {
                    taxe = (LMTaxe) tvas[position - 1];
                } else {
                    taxe = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        // Preselects the article's own tax by ref_taxe; matches() takes the article's ref as a
        // regex over the whole string, so "5" matches "5" but not "55". The i + 1 offset skips the
        // first spinner entry.
        LMTaxe articleTva = article.getTVA();
        if (articleTva != null) {
            for (i = 0; i < tvas.length; i++) {
                if (tvas[i] instanceof LMTaxe && ((LMTaxe) tvas[i]).getDataAsString("ref_taxe").matches(articleTva.getDataAsString("ref_taxe"))) {
                    taxSpinner.setSelection(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Parses price, quantity and discount, stores the discount in remise and shows the total as
     * the ptot hint, not its text. Percent mode turns the percentage into an amount with
     * Maths.getPromoAmtOf and totals with Maths.getSumOf. Amount mode takes the discount per unit:
     * pu 10, prom 2, qty 3 gives (10 - 2) × 3 = 24.00. Any parse failure (empty field, "-", "1,5")
     * is swallowed and leaves the hint and remise as they were.
     */
    private void calculateTotAmt() {
        try {
            BigDecimal pu = new BigDecimal(this.pu.getText().toString());
            BigDecimal qty = new BigDecimal(this.qty.getText().toString());
            BigDecimal prom = new BigDecimal(this.prom.getText().toString());
            BigDecimal sum;
            if (promTypeIsPercent) {
                remise = new LMBRemise(article, pu, qty.floatValue(), Maths.getPromoAmtOf(pu, prom), false);
                sum = Maths.getSumOf(pu, qty.floatValue(), remise.getRemiseAmt(false));
            } else {
                remise = new LMBRemise(article, pu, qty.floatValue(), prom, true);
                // The subtraction and product go through double, so binary fractions can appear
                // before the HALF_UP rounding to 2 places.
                sum = new BigDecimal(pu.doubleValue() - prom.doubleValue()).multiply(new BigDecimal(qty.doubleValue())).setScale(2, RoundingMode.HALF_UP);
            }
            ptot.setHint(sum.toPlainString());
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hides the keyboard through qty's window token before closing, because the popup may
        // finish while a field still has focus.
        imm.hideSoftInputFromWindow(qty.getWindowToken(), 0);
        finish();
    }

    /**
     * Checks label, quantity, unit price and discount in that order; the first bad field shows an
     * error popup and the activity stays open.
     */
    @Override
    public void onClick(View v) {
        String lib = this.lib.getText().toString();
        if (StringUtils.isBlank(lib)) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_libelle));
        } else {
            float qty;
            try {
                qty = Float.parseFloat(this.qty.getText().toString());
            } catch (Exception e) {
                displayFormatError(CommonsCore.getResourceString(R.string.popup_quantite));
                return;
            }

            BigDecimal pu;
            try {
                pu = new BigDecimal(this.pu.getText().toString());
            } catch (Exception e) {
                displayFormatError(CommonsCore.getResourceString(R.string.popup_pu));
                return;
            }
            BigDecimal prom;
            try {
                prom = new BigDecimal(this.prom.getText().toString());
            } catch (Exception e) {
                displayFormatError(CommonsCore.getResourceString(R.string.popup_remise));
                return;
            }
            String comment = commentaire.getText().toString();

            // Starts a new LMBArticle from the passed article's data and overrides only the label
            // and unit price; the tax is added next.
            LMBArticle article = new LMBArticle(this.article.getAllDatas());
            article.setData("lib", lib);
            article.setData("pu_ttc", pu.toPlainString());
            if (taxe != null) {
                article.setData("liste_taxes_vente", taxe.toString());
            } else {
                // The first spinner entry stands for the configured default tax, which is read
                // again here and kept in taxe afterwards.
                JSONObject TVA = null;
                try {
                    TVA = new JSONObject(new MappingManager().getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                taxe = LMTaxe.fromJSONObject(TVA);
                article.setData("liste_taxes_vente", taxe.toString());
            }

            // The discount is rebuilt from the parsed values instead of reusing the remise field,
            // so it matches the final input even if the last calculateTotAmt failed. Amount mode
            // passes prom as is with true, and percent mode first turns it into an amount with
            // false.
            LMBRemise remise;
            if (!promTypeIsPercent) {
                remise = new LMBRemise(article, pu, qty, prom, true);
            } else {
                remise = new LMBRemise(article, pu, qty, Maths.getPromoAmtOf(pu, prom), false);
            }

            if (taxe != null) {
                article.upsertTVA(taxe);
            } else {
                article.removeTVA();
            }

            article.setData("must_be_edited", 0);

            // Appends the line to the current document, then closes through onBackPressed, which
            // also hides the keyboard.
            LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
            document.addDocLineStdImpl(article, pu, qty, remise, comment);

            onBackPressed();
        }
    }

    /**
     * Builds the message as prefix, quoted field name lowercased with French rules, then suffix,
     * and shows it with a back button.
     */
    private void displayFormatError(String field) {
        MessagePopup popup = new MessagePopup(this, CommonsCore.getResourceString(R.string.error_param_format_prefix) + " '" + field.toLowerCase(Locale.FRANCE) + "' " + CommonsCore.getResourceString(R.string.error_param_format_suffix), CommonsCore.getResourceString(R.string.back));
        popup.show();
    }

    /**
     * Only afterTextChanged acts, so the total is recomputed once the edit has been applied to the
     * field.
     */
    private TextWatcher onInputKeyed = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            calculateTotAmt();
        }
    };
}
