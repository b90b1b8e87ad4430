/*
 * Edits one standard line of the current document, chosen by the "index" extra, in a popup with
 * its own numeric pad. onCreate loads the line into the fields, applies the current seller's
 * rights and preselects its TVA. Tapping quantity, price or discount makes that field the target
 * of the pad keys, and each key or +/- press recomputes the shown total through calculateTotAmt.
 * The validate button re-parses every field and writes TVA, label, quantity, price, discount and
 * comment back to the document at the same index only if all of them parse, then closes. Decimal
 * input uses a comma, which is swapped for a dot before parsing.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class PopUpModifLine
        extends Activity implements View.OnClickListener{

    private EditText libelle;

    private TextView qty;
    private TextView pu;
    private TextView ptot;
    private TextView prom;

    private EditText commentaire;

    private Spinner taxSpinner;

    private Button buttonEuro;
    private Button buttonPourcentage;
    private Button buttonPlus;
    private Button buttonMoins;

    private Button un, deux, trois, quatre, cinq, six, sept, huit, neuf, moins, zero, virgule;

    /**
     * Line being edited. It stays null when the indexed line is not a LMBDocLineStandard, and in
     * that case the activity finishes at once.
     */
    private LMBDocLineStandard docLine;
    /**
     * Discount rebuilt by calculateTotAmt for the total preview only; onClick builds its own
     * LMBRemise and never reads this field.
     */
    private LMBRemise docLineRemise;
    /**
     * TVA picked in the spinner, or null while the prompt row is selected; a null value at
     * validation removes the line's TVA.
     */
    private LMTaxe taxe;
    /**
     * Position of the edited line in the document's line list, used both to read it and for every
     * update on validation.
     */
    private int index;

    /**
     * True when the discount field holds a percentage, false when it holds an amount. onCreate
     * sets it to true first, then to false if the line's discount displays as an amount.
     */
    private boolean promTypeIsPercent = false;

    /**
     * Field that numeric pad keys write to. It is null until the user taps quantity, price or
     * discount, so pad keys do nothing before that.
     */
    private TextView lastTextViewClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_modif_line2);

        promTypeIsPercent = true;

        // Closes the popup when a finger lifts, or the gesture is cancelled, outside the bounds of
        // the inner panel popup_ins2, hiding the keyboard first; returning true consumes every
        // touch on the outer area.
        findViewById(R.id.popup_ext2).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View ins = findViewById(R.id.popup_ins2);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (
                                event.getX() < ins.getX()
                                        || event.getX() > ins.getX() + ins.getWidth()
                                        || event.getY() < ins.getY()
                                        || event.getY() > ins.getY() + ins.getHeight()) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        libelle = findViewById(R.id.editLibelle);
        qty = findViewById(R.id.editQt);
        pu = findViewById(R.id.editPu);
        prom = findViewById(R.id.editRemise);

        qty.setOnClickListener(textViewClickListener);
        pu.setOnClickListener(textViewClickListener);
        prom.setOnClickListener(textViewClickListener);

        ptot = findViewById(R.id.editPt);
        commentaire = findViewById(R.id.editCom);

        taxSpinner = findViewById(R.id.editTax);

        un = findViewById(R.id.un);
        deux = findViewById(R.id.deux);
        trois = findViewById(R.id.trois);
        quatre = findViewById(R.id.quatre);
        cinq = findViewById(R.id.cinq);
        six = findViewById(R.id.six);
        sept = findViewById(R.id.sept);
        huit = findViewById(R.id.huit);
        neuf = findViewById(R.id.neuf);
        moins = findViewById(R.id.moins);
        zero = findViewById(R.id.zero);
        virgule = findViewById(R.id.virgule);

        un.setOnClickListener(numericPadClickListener);
        deux.setOnClickListener(numericPadClickListener);
        trois.setOnClickListener(numericPadClickListener);
        quatre.setOnClickListener(numericPadClickListener);
        cinq.setOnClickListener(numericPadClickListener);
        six.setOnClickListener(numericPadClickListener);
        sept.setOnClickListener(numericPadClickListener);
        huit.setOnClickListener(numericPadClickListener);
        neuf.setOnClickListener(numericPadClickListener);
        moins.setOnClickListener(numericPadClickListener);
        zero.setOnClickListener(numericPadClickListener);
        virgule.setOnClickListener(numericPadClickListener);

        buttonMoins = findViewById(R.id.buttonMoins);
        buttonPlus = findViewById(R.id.buttonPlus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BigDecimal quantite;
                // Quantity is kept with a comma decimal separator, so "2,5" is read as 2.5,
                // incremented to 3.5 and written back as "3,5" before the total is recomputed.
                if(qty.getText().toString().contains(",")) {
                    quantite = new BigDecimal(qty.getText().toString().replace(",", "."));
                } else {
                    quantite = new BigDecimal(qty.getText().toString());
                }
                qty.setText(quantite.add(new BigDecimal(1)).toString().replace(".", ","));
                qty.setTextColor(getResources().getColor(R.color.noir));
                calculateTotAmt();
            }
        });
        buttonMoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BigDecimal quantite;
                if(qty.getText().toString().contains(",")) {
                    quantite = new BigDecimal(qty.getText().toString().replace(",", "."));
                } else {
                    quantite = new BigDecimal(qty.getText().toString());
                }
                // Same round trip as the plus button but subtracting one, e.g. "1" becomes "0" and
                // "0" becomes "-1".
                qty.setText(quantite.subtract(new BigDecimal(1)).toString().replace(".", ","));
                qty.setTextColor(getResources().getColor(R.color.noir));
                calculateTotAmt();
            }
        });

        buttonEuro = findViewById(R.id.buttonEuro);
        buttonPourcentage = findViewById(R.id.buttonPourcentage);
        buttonEuro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Highlights the active unit button and switches the discount field to an amount;
                // the field's text is kept, so the same number is now read as an amount rather
                // than a percentage.
                buttonEuro.setBackground(getResources().getDrawable(R.drawable.dr_arrondi_green2));
                buttonPourcentage.setBackground(getResources().getDrawable(R.drawable.dr_arrondi_gris2));
                promTypeIsPercent = false;
                calculateTotAmt();
            }
        });
        buttonPourcentage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonEuro.setBackground(getResources().getDrawable(R.drawable.dr_arrondi_gris2));
                buttonPourcentage.setBackground(getResources().getDrawable(R.drawable.dr_arrondi_green2));
                promTypeIsPercent = true;
                calculateTotAmt();
            }
        });

        // The launching intent's extras must carry "index"; the line is then fetched from the
        // holder's current document.
        index = getIntent().getExtras().getInt("index");
        LMBDocLine line = (LMBDocLine) CurrentDocumentHolder.getInstance().getCurrentDocument().getDocLines().get(index);
        if (!(line instanceof LMBDocLineStandard)) {
            finish();
        }
        else {

            docLine = (LMBDocLineStandard) line;
            float qty = docLine.getQuantity();

            docLineRemise = docLine.getRemise();
            // A discount stored for display as an amount opens the popup in amount mode; otherwise
            // it stays in the percent mode set above.
            if(docLineRemise.displayAsAmount()){
                promTypeIsPercent = false;
            }

            BigDecimal pu = docLine.getPuTtc();
            String comment = docLine.getComment();

            libelle.setText(docLine.getLibelle());
            // Quantity goes through DisplayUtils.formatFloat while the price is shown with
            // BigDecimal.toString, so the price may contain a dot; every parser here accepts
            // either separator.
            this.qty.setText(DisplayUtils.formatFloat(qty));
            this.pu.setText(pu.toString());
            if(promTypeIsPercent){
                // The discount is shown in the current mode, rounded to two places half up, e.g. a
                // stored 12.345 is shown as 12.35; toPlainString avoids exponent notation.
                prom.setText(docLineRemise.getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString());
            } else {
                prom.setText(docLineRemise.getRemiseAmt(false).setScale(2, RoundingMode.HALF_UP).toPlainString());
            }
            commentaire.setText(comment);

            // Fills the total preview before any edit.
            calculateTotAmt();

            // buttonEncaisser validates through this activity's onClick, while buttonAnnuler
            // closes without writing anything.
            findViewById(R.id.buttonEncaisser).setOnClickListener(this);

            findViewById(R.id.buttonAnnuler).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();

            // Each right the current seller lacks disables its field, which also keeps that field
            // from being tapped as a pad target. With no current seller, no field is restricted.
            if(vendeur != null){
                if (!vendeur.canAdminRemiserLigne()) {
                    prom.setFocusable(false);
                    prom.setEnabled(false);
                }

                if (!vendeur.canAdminModifierPrixLigne()) {
                    this.pu.setFocusable(false);
                    this.pu.setEnabled(false);
                }

                if (!vendeur.canUpdateDocLineLib()) {
                    libelle.setFocusable(false);
                    libelle.setEnabled(false);
                }
            }

            initTaxSpinner();

            // The system keyboard stays hidden on entering the window, since numbers come from the
            // on-screen pad.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );

            // Returning false lets the comment field still take focus and handle the touch
            // normally after its text turns black.
            commentaire.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    commentaire.setTextColor(getResources().getColor(R.color.noir));
                    return false;
                }
            });
        }
    }

    /**
     * Selecting a field resets its text to "0" so the next pad key starts a new value, greys the
     * previously selected field and highlights this one. The total is not recomputed until the
     * next pad key.
     */
    private View.OnClickListener textViewClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            if(lastTextViewClicked != null) {
                lastTextViewClicked.setTextColor(getResources().getColor(R.color.gris));
                lastTextViewClicked.setBackground(getResources().getDrawable(R.drawable.dr_arrondi_gris_clair));
            }

            lastTextViewClicked = (TextView) view;

            ((TextView) view).setText("0");
            ((TextView) view).setTextColor(getResources().getColor(R.color.noir));
            ((TextView) view).setBackground(getResources().getDrawable(R.drawable.dr_arrondi_bleu));

        }
    };

    /**
     * Applies one pad key to the selected field. The branches are checked in order, so a lone "0"
     * is handled before the minus and comma rules.
     */
    private View.OnClickListener numericPadClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            if(lastTextViewClicked != null) {
                // A lone "0" is replaced by the key, e.g. "0" then "7" gives "7". The comma is
                // excluded, so "0" then "," gives "0,".
                if(String.valueOf(lastTextViewClicked.getText()).equals("0") && !((Button) view).getText().toString().equals(",")) {
                    lastTextViewClicked.setText(((Button) view).getText());
                } else if(String.valueOf(((Button) view).getText()).equals("-") && lastTextViewClicked == qty) {
                    if(lastTextViewClicked.getText().length() > 0 && String.valueOf(lastTextViewClicked.getText().charAt(0)).equals("-")) {
                        lastTextViewClicked.setText(String.valueOf(lastTextViewClicked.getText()).substring(1));
                    } else {
                        lastTextViewClicked.setText("-" + lastTextViewClicked.getText());
                    }
                } else if(String.valueOf(((Button) view).getText()).equals(",")) {
                    // A second comma is ignored.
                    if(!lastTextViewClicked.getText().toString().contains(",")) {
                        lastTextViewClicked.append(",");
                    }
                } else {
                    // The counted length includes the comma itself, and keys are appended while it
                    // is at most three. For example "1,23" (length 3) takes one more digit to give
                    // "1,234" and then stops, so a value has at most three decimals. A comma at
                    // index 0 is not counted.
                    int comma = lastTextViewClicked.getText().toString().indexOf(",");
                    int lengthAfterComma = 0;
                    if(comma > 0) {
                        lengthAfterComma = lastTextViewClicked.getText().toString().substring(comma).length();
                    }
                    if(lengthAfterComma <= 3) {
                        lastTextViewClicked.append(((Button) view).getText());
                    }
                }
                // Runs after every key while a field is selected, including keys that were
                // ignored.
                calculateTotAmt();
            }
        }
    };

    /**
     * Copies the TVA list into an array shared by the adapter and the selection listener, then
     * preselects the line's TVA.
     */
    private void initTaxSpinner() {
        final Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        int i = 0;
        for (i = 0; i < LMBTaxe.getTVAS().size(); i++)
            tvas[i] = LMBTaxe.getTVAS().get(i);

        taxSpinner.setAdapter(new LMBSpinnerAdapterNicer(CommonsCore.getResourceString(R.string.choose_tva), tvas));

        taxSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // la position 0 correspond à l'invite "choisir une TVA"
                if (position > 0)
                    taxe = (LMTaxe) tvas[position - 1];
                else
                    taxe = null;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // ref_taxe values are compared with String.matches, so the line's ref acts as a regular
        // expression against each entry. The first match is selected at i + 1 to skip the prompt
        // row, and the listener then sets taxe. With no line TVA or no match the prompt row stays,
        // taxe stays null and validation removes the TVA.
        LMTaxe articleTva = docLine.getTva();
        if (articleTva != null) {
            for (i = 0; i < tvas.length; i++) {
                if (tvas[i] instanceof LMTaxe &&
                        (
                                (LMTaxe) tvas[i]).getDataAsString("ref_taxe")
                                .matches(articleTva.getDataAsString("ref_taxe")
                                )
                ) {
                    taxSpinner.setSelection(i + 1);
                    return;
                }
            }
        }
    }

    /**
     * Rebuilds docLineRemise from the current field texts and shows the line total, with a comma
     * separator, as the hint of ptot. In percent mode the percentage goes with the price to
     * Maths.getPromoAmtOf and the result is stored as the discount amount with flag false. In
     * amount mode the typed value is stored directly with flag true. The total comes from
     * Maths.getSumOf with price, quantity and discount amount.
     */
    private void calculateTotAmt() {

        try {

            BigDecimal pu;
            if(this.pu.getText().toString().contains(",")) {
                pu = new BigDecimal(this.pu.getText().toString().replace(",", "."));
            } else {
                pu = new BigDecimal(this.pu.getText().toString());
            }

            BigDecimal qty;
            if(this.qty.getText().toString().contains(",")) {
                qty = new BigDecimal(this.qty.getText().toString().replace(",", "."));
            } else {
                qty = new BigDecimal(this.qty.getText().toString());
            }

            // An empty discount counts as zero here, unlike in onClick, where it fails validation.
            BigDecimal prom = BigDecimal.ZERO;

            if(!this.prom.getText().toString().isEmpty()) {
                if(this.prom.getText().toString().contains(",")) {
                    prom = new BigDecimal(this.prom.getText().toString().replace(",", "."));
                } else {
                    prom = new BigDecimal(this.prom.getText().toString());
                }
            }


            if(promTypeIsPercent) {
                docLineRemise = new LMBRemise(docLine.getArticle(), pu, qty.floatValue(), Maths.getPromoAmtOf(pu, prom), false);
            } else {
                docLineRemise = new LMBRemise(docLine.getArticle(), pu, qty.floatValue(), prom, true);
            }

            BigDecimal sum = Maths.getSumOf(pu, qty.floatValue(), docLineRemise.getRemiseAmt(false));
            ptot.setHint(sum.toPlainString().replace(".", ","));

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(qty.getWindowToken(), 0);
        finish();
    }

    /**
     * Fields are checked in the order label, quantity, price, discount. The first one that is
     * blank or does not parse shows a format error naming it and returns before the document is
     * touched.
     */
    @Override
    public void onClick(View v) {

        // LIBELLE
        String libelle = this.libelle.getText().toString();
        if (StringUtils.isBlank(libelle))
        {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_libelle));
            return;
        }

        // QUANTITE
        float qty;
        // Quantity is parsed to float, the type the document update and the LMBRemise constructor
        // take here, while the preview parses it as BigDecimal.
        try {
            if(this.qty.getText().toString().contains(",")) {
                qty = Float.parseFloat(this.qty.getText().toString().replace(",", "."));
            } else {
                qty = Float.parseFloat(this.qty.getText().toString());
            }
        }
        catch(Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_quantite));
            return;
        }

        // PU
        BigDecimal pu;
        try {
            if(this.pu.getText().toString().contains(",")) {
                pu = new BigDecimal(this.pu.getText().toString().replace(",", "."));
            } else {
                pu = new BigDecimal(this.pu.getText().toString());
            }
        }
        catch(Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_pu));
            return;
        }

        // PROMO
        BigDecimal prom;
        try {
            if(this.prom.getText().toString().contains(",")) {
                prom = new BigDecimal(this.prom.getText().toString().replace(",", "."));
            } else {
                prom = new BigDecimal(this.prom.getText().toString());
            }
        }
        catch(Exception e) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_remise));
            return;
        }

        // COMMENTAIRE
        String comment = commentaire.getText().toString();

        // REMISE
        LMBRemise remise;
        // The discount is rebuilt from the validated values rather than taken from docLineRemise,
        // with the same percent and amount handling as calculateTotAmt.
        if(!promTypeIsPercent) {
            remise = new LMBRemise(docLine.getArticle(), pu, qty, prom, true);
        } else {
            remise = new LMBRemise(docLine.getArticle(), pu, qty, Maths.getPromoAmtOf(pu, prom), false);
        }


        // All updates go through the shared current document at the same index; a null taxe
        // removes the line's TVA rather than leaving it unchanged.
        LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
        if(taxe != null) {
            document.updateTvaOf(index, taxe);
        } else {
            document.removeTvaOf(index);
        }
        document.updateLibelleOf(index, libelle);
        document.updateQtyOf(index, qty);
        document.updatePuOf(index, pu);
        document.updatePromOf(index, remise);
        document.updateCommentOf(index, comment);

        onBackPressed();
    }

    /**
     * Shows a message built from the prefix string, the field name lowercased with French rules
     * and quoted, and the suffix string, with a back button.
     */
    private void displayFormatError (String field)
    {
        MessagePopup popup = new MessagePopup(
            PopUpModifLine.this,
                CommonsCore.getResourceString(R.string.error_param_format_prefix) + " '" + field.toLowerCase(Locale.FRANCE) + "' " + CommonsCore.getResourceString(R.string.error_param_format_suffix),
                CommonsCore.getResourceString(R.string.back)
        );
        popup.show();
    }
}
