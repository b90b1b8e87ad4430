/*
 * Dialog for changing one standard line of the current document at a given index or, through the
 * activity-only constructor, for entering a new line built from the ENCAISSEMENT_LIBRE article.
 * show() inflates p_modif_line, and initContent() then binds the fields, fills the VAT spinner,
 * loads the starting values and attaches listeners, in that order. Each change to quantity or
 * discount reruns calculateTotAmt(), which rebuilds remise from the typed text and shows the
 * resulting total as a hint. Validating runs saveModif(), which parses the fields again and either
 * adds a line or updates the line at index in the document from CurrentDocumentHolder, then
 * refreshes the activity. promTypeIsPercent and taxe are shared by the listeners and decide how
 * the discount and VAT get saved.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PhoneModifLine {

    /**
     * Position of the edited line in the current document; it is used only on the edit path of
     * saveModif().
     */
    private int index;

    private LinearLayout view;
    private AlertDialog alertDialog;

    private MainPhoneFragmentActivity context;

    private EditText lib, com, qte, pu, prom;
    private TextView amt, amtDevise, promDevise, promPercent;
    private View more, less;
    private View validate;

    private LMBArticle article;
    private LMBDocLineStandard line;
    private LMBRemise remise;
    private Spinner tva;
    private LMTaxe taxe;
    /**
     * True only when built with the activity-only constructor; it switches every branch between
     * creating a line and updating the line at index.
     */
    private boolean encaissementLibre = false;

    /**
     * Unit of the discount field: false means an amount and true a percentage; it starts as an
     * amount.
     */
    private boolean promTypeIsPercent = false;

    public PhoneModifLine(MainPhoneFragmentActivity context, LMBDocLineStandard docLine, int index) {
        this.context = context;
        this.line = docLine;
        this.index = index;
        remise = line.getRemise();
    }

    /**
     * Starts a new line priced at the article's TTC unit price, with quantity 1 and a zero
     * discount.
     */
    public PhoneModifLine(MainPhoneFragmentActivity context) {
        this.context = context;
        encaissementLibre = true;
        article = new LMBArticle(LMBArticle.ENCAISSEMENT_LIBRE.getAllDatas());
        remise = new LMBRemise(article, article.getPuTTC(), 1f, new BigDecimal(0), true);
    }

    /**
     * The dialog cannot be cancelled by back or outside touch, so the cross and a successful
     * validate are the only ways to close it.
     */
    public void show() {

        view = (LinearLayout) ((LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.p_modif_line, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        initContent();

        View cross = view.findViewById(R.id.p_popup_cross);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);

        alertDialog.show();

    }


    /**
     * Listeners are attached last, so the setText calls in initValues() do not set off
     * textRounder; initValues() computes the total once itself through initPromTypeView().
     */
    private void initContent() {
        lib = (EditText) view.findViewById(R.id.modif_lib);
        com = (EditText) view.findViewById(R.id.modif_com);
        qte = (EditText) view.findViewById(R.id.modif_qte);
        pu = (EditText) view.findViewById(R.id.modif_pu);
        prom = (EditText) view.findViewById(R.id.modif_prom);
        amt = (TextView) view.findViewById(R.id.modif_amt);
        promDevise = (TextView) view.findViewById(R.id.p_modif_remise_devise);
        promPercent = (TextView) view.findViewById(R.id.p_modif_remise_percent);
        more = view.findViewById(R.id.modif_more);
        less = view.findViewById(R.id.modif_less);
        amtDevise = (TextView) view.findViewById(R.id.amt_devise);
        amtDevise.setText(LMBPriceDisplay.getDisplayableTextDevise());
        promDevise.setText(LMBPriceDisplay.getDisplayableSymboleDevise());
        TextView puDevise = (TextView) view.findViewById(R.id.pu_devise);
        puDevise.setText(LMBPriceDisplay.getDisplayableTextDevise());


        validate = view.findViewById(R.id.modif_validate);

        initTvaSpinner();
        initValues();
        initListener();

    }

    /**
     * A tap only flips the mode when it lands on the unit that is not active; tapping the active
     * unit just restyles and recomputes.
     */
    private View.OnClickListener switchProm = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == promPercent.getId() && !promTypeIsPercent) {
                promTypeIsPercent = promTypeIsPercent ? false : true;

            } else if (v.getId() == promDevise.getId() && promTypeIsPercent) {
                promTypeIsPercent = promTypeIsPercent ? false : true;
            }
            initPromTypeView();
        }
    };

    /**
     * Bolds the active discount unit in green and then recomputes, because the same number in the
     * field means a different discount in each unit.
     */
    private void initPromTypeView() {
        if (promTypeIsPercent) {
            promPercent.setTextColor(context.getResources().getColor(R.color.green));
            promPercent.setTypeface(null, Typeface.BOLD);
            promDevise.setTextColor(context.getResources().getColor(R.color.noir));
            promDevise.setTypeface(null, Typeface.NORMAL);
        } else {
            promDevise.setTextColor(context.getResources().getColor(R.color.green));
            promDevise.setTypeface(null, Typeface.BOLD);
            promPercent.setTextColor(context.getResources().getColor(R.color.noir));
            promPercent.setTypeface(null, Typeface.NORMAL);
        }
        calculateTotAmt();
    }

    /**
     * Fills the VAT spinner behind a "no VAT" prompt and picks a starting entry from the
     * configured default VAT, then, when editing, from the line's own VAT.
     */
    private void initTvaSpinner() {
        tva = (Spinner) view.findViewById(R.id.modif_tva);
        MappingManager mapping = new MappingManager();
        String defaultVAT = mapping.getVariableValue(RoverCashConfig.Variables.DEFAUT_TVA);
        final Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        // Example with three VATs: a default matching entry i=1 gives position 2; a blank default
        // gives 0, the prompt; a configured default that matches nothing leaves position 3, the
        // last entry.
        int taille = LMBTaxe.getTVAS().size(), defaultIndex = taille;
        for (int i = 0; i < taille; i++) {
            tvas[i] = LMBTaxe.getTVAS().get(i);
            if (StringUtils.isNotBlank(defaultVAT)) {
                // The configured default is compared with each tax's JSON string form, ignoring
                // case.
                if (StringUtils.equalsIgnoreCase(defaultVAT, LMTaxe.toJSONObject((LMTaxe) tvas[i]).toString())) {
                    defaultIndex = i + 1;
                }
            }
        }
        if (StringUtils.isBlank(defaultVAT)) {
            defaultIndex = 0;
        }
        // Position 0 of the spinner is the "no VAT" prompt, so VAT entries are shifted by one
        tva.setAdapter(new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.no_tva_prompt), tvas));
        tva.setSelection(defaultIndex);
        // The spinner reports its initial selection through this listener too, so taxe is set from
        // the chosen position without a separate assignment.
        tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    // Undoes the prompt offset: position p maps to tvas[p-1], and position 0
                    // clears taxe.
                    taxe = (LMTaxe) tvas[position - 1];
                } else {
                    taxe = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // When editing, the line's own VAT, matched by ref_taxe, overrides the configured default;
        // the i+1 applies the same prompt offset.
        if (!encaissementLibre) {
            LMTaxe articleTva = line.getTva();
            if (articleTva != null) {
                for (int i = 0; i < tvas.length; i++) {
                    if (tvas[i] instanceof LMTaxe) {
                        if (((LMTaxe) tvas[i]).getDataAsString("ref_taxe").matches(articleTva.getDataAsString("ref_taxe"))) {
                            tva.setSelection(i + 1);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Existing discounts are shown rounded to two decimals, HALF_UP; the new-line default "0,00"
     * uses a comma, which the parsers turn into a dot.
     */
    private void initValues() {
        if (!encaissementLibre) {
            lib.setText(line.getLibelle());
            com.setText(line.getComment());
            qte.setText(line.getQuantity().toString());
            pu.setText(line.getPuTtc().toPlainString());

            if (promTypeIsPercent) {
                prom.setText(line.getRemise().getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString());
            } else {
                prom.setText(line.getRemise().getRemiseAmt(false).setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
        } else {
            lib.setText(article.getLibelle());
            com.setText("");
            qte.setText("1");
            pu.setText(article.getPuTTC().toPlainString());
            prom.setText("0,00");
        }
        initPromTypeView();
    }

    private void initListener() {
        // Quantity and discount edits recompute the total live; the price field has no watcher, so
        // a new price only shows up in the total after another edit.
        qte.addTextChangedListener(textRounder);
        amt.addTextChangedListener(textRounder);
        prom.addTextChangedListener(textRounder);
        less.setOnClickListener(moreOrLess);
        more.setOnClickListener(moreOrLess);
        promDevise.setOnClickListener(switchProm);
        promPercent.setOnClickListener(switchProm);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveModif();
            }
        });
    }

    /**
     * Rebuilds remise from the current text and shows the line total as the amount hint. For
     * example, "2,50" becomes 2.50 before parsing.
     */
    private void calculateTotAmt() {
        BigDecimal pu;
        BigDecimal qty;
        BigDecimal prom;
        try {
            if (this.pu.getText().toString().contains(",")) {
                pu = new BigDecimal(this.pu.getText().toString().replace(",","."));
            } else {
                pu = new BigDecimal(this.pu.getText().toString());
            }
            if (qte.getText().toString().contains(",")) {
                qty = new BigDecimal(qte.getText().toString().replace(",","."));
            } else {
                qty = new BigDecimal(qte.getText().toString());
            }
            // An empty discount counts as zero here, so clearing the field does not block the
            // total.
            prom = BigDecimal.ZERO;
            if (!this.prom.getText().toString().isEmpty()) {
                if (this.prom.getText().toString().contains(",")) {
                    prom = new BigDecimal(this.prom.getText().toString().replace(",","."));
                } else {
                    prom = new BigDecimal(this.prom.getText().toString());
                }
            }


            // In percent mode the percentage is first turned into an amount with
            // Maths.getPromoAmtOf(pu, prom); the two modes also pass different boolean flags to
            // LMBRemise.
            if (encaissementLibre) {
                if (promTypeIsPercent) {
                    remise = new LMBRemise(article, pu, qty.floatValue(), Maths.getPromoAmtOf(pu, prom), false);
                } else {
                    remise = new LMBRemise(article, pu, qty.floatValue(), prom, true);
                }
            } else {
                if (promTypeIsPercent) {
                    remise = new LMBRemise(line.getArticle(), pu, qty.floatValue(), Maths.getPromoAmtOf(pu, prom), false);
                } else {
                    remise = new LMBRemise(line.getArticle(), pu, qty.floatValue(), prom, true);
                }
            }

            // The total goes into the hint, not the text, with its decimal dot shown as a comma.
            BigDecimal sum = Maths.getSumOf(pu, qty.floatValue(), remise.getRemiseAmt(false));
            amt.setHint(sum.toPlainString().replace(".", ","));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }

    private TextWatcher textRounder = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            calculateTotAmt();
        }
    };

    /**
     * Adds or subtracts one from the quantity; the text is parsed without comma conversion, so a
     * value like "1,5" makes the tap do nothing. Setting the new text sets off textRounder, which
     * updates the total.
     */
    private View.OnClickListener moreOrLess = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BigDecimal amt;
            BigDecimal one = new BigDecimal(1);
            try {
                amt = new BigDecimal(qte.getText().toString());

                if (v.getId() == more.getId()) {
                    qte.setText(amt.add(one).toPlainString());
                } else if (v.getId() == less.getId()) {
                    qte.setText(amt.subtract(one).toPlainString());
                }

            } catch (NumberFormatException e) {
                return;
            }
        }
    };

    /**
     * The title is the prefix, the lower-cased field name in quotes and the suffix; the "back"
     * string is passed in the message position.
     */
    private void displayFormatError(String field) {
        PhoneMessagePopup popup = new PhoneMessagePopup(context, CommonsCore.getResourceString(R.string.error_param_format_prefix) + " '" + field.toLowerCase(Locale.FRANCE) + "' " + CommonsCore.getResourceString(R.string.error_param_format_suffix), CommonsCore.getResourceString(R.string.back));
        popup.show();
    }

    /**
     * Fields are checked in this order: label, quantity, price, discount. The first failure shows
     * an error popup and returns with this dialog still open.
     */
    private void saveModif() {
        String libelle = lib.getText().toString();
        if (StringUtils.isBlank(libelle)) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_libelle));
            return;
        }
        float qty;

        try {
            if (qte.getText().toString().contains(",")) {
                qty = Float.parseFloat(qte.getText().toString().replace(",","."));
            } else {
                qty = Float.parseFloat(qte.getText().toString());
            }

        } catch (Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_quantite));
            return;
        }

        BigDecimal pu;

        try {
            if (this.pu.getText().toString().contains(",")) {
                pu = new BigDecimal(this.pu.getText().toString().replace(",","."));
            } else {
                pu = new BigDecimal(this.pu.getText().toString());
            }

        } catch (Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_pu));
            return;
        }

        BigDecimal prom;

        // Unlike calculateTotAmt(), an empty discount fails parsing here and is reported as a
        // format error.
        try {
            if (this.prom.getText().toString().contains(",")) {
                prom = new BigDecimal(this.prom.getText().toString().replace(",","."));
            } else {
                prom = new BigDecimal(this.prom.getText().toString());
            }
        } catch (Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_remise));
            return;
        }

        String comment = com.getText().toString();

        LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
        // New-line path: clears must_be_edited on the article, then appends a line built from the
        // parsed values; the spinner's taxe is not used on this path.
        if (encaissementLibre) {
            article.setData("must_be_edited", 0);
            LMBRemise remise;
            if (!promTypeIsPercent) {
                remise = new LMBRemise(article, pu, qty, prom, true);

            } else {
                remise = new LMBRemise(article, pu, qty, Maths.getPromoAmtOf(pu, prom), false);
            }
            document.addDocLineStdImpl(article, pu, qty, remise, comment);
        } else {
            // Edit path: writes each field to the line at index; selecting the prompt makes taxe
            // null, which removes the line's VAT.
            LMBRemise remise;
            if (!promTypeIsPercent) {
                remise = new LMBRemise(line.getArticle(), pu, qty, prom, true);

            } else {
                remise = new LMBRemise(line.getArticle(), pu, qty, Maths.getPromoAmtOf(pu, prom), false);
            }
            document.updateLibelleOf(index, libelle);
            document.updateQtyOf(index, qty);
            document.updatePuOf(index, pu);
            document.updatePromOf(index, remise);
            document.updateCommentOf(index, comment);
            if (taxe != null) {
                document.updateTvaOf(index, taxe);
            } else {
                document.removeTvaOf(index);
            }
        }

        // The sale list, footer and payment views are refreshed only after a successful save, so
        // they show the changed document.
        alertDialog.dismiss();
        context.refreshFragmentVente();
        context.initFooterVente();
        context.refreshFragmentPaiement();


    }

}
