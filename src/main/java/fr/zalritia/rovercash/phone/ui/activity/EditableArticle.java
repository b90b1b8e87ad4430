/*
 * Edits one sale line built from an article passed in the bundle under "article". The form is
 * prefilled with the article's label and TTC unit price, and the tax spinner is preselected from
 * its VAT. Every change to quantity, unit price or discount rebuilds the line discount and shows
 * the line total as the hint of the total field. Tapping the discount type switches between
 * percentage and amount and re-displays the current discount in the new unit. Validation checks
 * the required fields, builds a new article carrying the chosen label and VAT, adds it as a line
 * to the current sale through ListVentesHolder, then closes the screen.
 */
package fr.zalritia.rovercash.phone.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.ListVentesHolder;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.model.LMBRemise;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.phone.ui.action.UserAction;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class EditableArticle extends LMBPhoneActivity {
    public static final String ARTICLE = "article";
    private EditText libelle;
    private EditText quantite;
    private EditText prixu;
    private EditText remise;
    private EditText typeremise;
    private EditText prixtotal;
    private EditText comment;
    private Spinner tva;

    /**
     * Holds the most recently computed discount; it starts at LMBRemise.ZERO so the type toggle
     * has a value to display before any valid input.
     */
    private LMBRemise docLineRemise;
    /**
     * Set by the tax spinner listener; null means the "Pas de TVA" entry is selected.
     */
    private LMTaxe taxe;

    private LMBArticle article;


    /**
     * True while the discount field is read as a percentage, false while it is read as an amount.
     */
    private boolean remIsPercent = true;

    public EditableArticle(){
        super();
        docLineRemise = LMBRemise.ZERO;
    }

    @Override
    protected void manageBundle(Bundle bundle) {
        if(bundle != null){
            // Without a bundle the article stays null, but getContentView and initTaxSpinner
            // dereference it, so it must be supplied.
            article = bundle.getParcelable(ARTICLE);
        }
    }

    @Override
    protected List<UserAction> getFooterUserActions() {
        return null;
    }

    @Override
    public ViewGroup getContentView(LayoutInflater inflater, ViewGroup parent) {
        LinearLayout root = (LinearLayout) inflater.inflate(R.layout.p_lmb_activity_edit, parent, false);

        libelle = root.findViewById(R.id.libelle);
        quantite = root.findViewById(R.id.quantite);
        prixu = root.findViewById(R.id.prixu);
        remise = root.findViewById(R.id.remise);
        typeremise = root.findViewById(R.id.remType);
        prixtotal = root.findViewById(R.id.prixtotal);
        comment = root.findViewById(R.id.com);

        Button anul = root.findViewById(R.id.annuler);
        Button valid = root.findViewById(R.id.valider);

        tva = root.findViewById(R.id.tva);


        // Must run after tva is found and after article is set, because it reads the article's VAT
        // to preselect an entry.
        initTaxSpinner();

        // The watchers are attached before the fields are prefilled, so setting the unit price
        // already triggers calculateTotAmt.
        quantite.addTextChangedListener(onInputKeyed);
        prixu.addTextChangedListener(onInputKeyed);
        remise.addTextChangedListener(onInputKeyed);

        libelle.setText(article.getDataAsString("lib"));
        prixu.setText(article.getDataAsBigDecimal("pu_ttc").toPlainString());

        // The "%" hint matches the initial percentage mode.
        typeremise.setHint("%");
        typeremise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the discount text below fires the watcher, so calculateTotAmt then
                // rebuilds docLineRemise under the new mode. The displayed value is rounded to 2
                // decimals, half up.
                remIsPercent = !remIsPercent;
                if(remIsPercent){
                    typeremise.setText("%");
                    remise.setText(docLineRemise.getRemisePercent().setScale(2, RoundingMode.HALF_UP).toPlainString());
                }else{
                    typeremise.setText(CommonsCore.getResourceString(R.string.devise));
                    remise.setText(docLineRemise.getRemiseAmt(false).setScale(2,RoundingMode.HALF_UP).toPlainString());
                }
            }
        });

        anul.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        valid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validation();
            }
        });

        // Any editor action on the comment field, such as Done, validates the line; returning true
        // consumes the action.
        comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validation();
                return true;
            }
        });

         // Computes the initial total from the prefilled values.
         calculateTotAmt();
        return root;
    }



    /**
     * The adapter puts a "Pas de TVA" placeholder at position 0, so spinner position p maps to
     * tvas[p-1] and array index i maps to position i+1; for example, position 2 selects tvas[1].
     * The article's VAT is preselected by matching ref_taxe, using the article's value as a
     * regular expression through String.matches. When the article has no VAT or nothing matches,
     * the spinner keeps its default position.
     */
    private void initTaxSpinner() {
        final Object[] tvas = new Object[LMBTaxe.getTVAS().size()];
        for (int i = 0; i < LMBTaxe.getTVAS().size(); i++){
            tvas[i] = LMBTaxe.getTVAS().get(i);
        }
        tva.setPrompt("Pas de TVA");
        tva.setAdapter(new LMBSpinnerAdapterNicer("Pas de TVA", tvas));
        tva.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    taxe = (LMTaxe)tvas[position-1];
                } else {
                    taxe = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        LMTaxe articleTva = article.getTVA();
        if(articleTva != null) {
            for (int i = 0; i < tvas.length; i++) {
                if (tvas[i] instanceof LMTaxe) {
                    if (((LMTaxe) tvas[i]).getDataAsString("ref_taxe").matches(articleTva.getDataAsString("ref_taxe"))) {
                        tva.setSelection(i + 1);
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected UserAction getHeaderUserAction() {
        // A second way to validate, from the header, next to the form's buttons.
        return new UserAction(R.drawable.pencil, CommonsCore.getResourceString(R.string.val), new UserAction.OnUserActionClickListener() {
            @Override
            public void onUserActionClick(UserAction uia, Context context, ViewGroup root) {
                validation();
            }
        }).setTextSize(UserAction.TEXTSIZE.SMALL).setImageSize(UserAction.IMAGESIZE.SMALL);
    }

    /**
     * In percentage mode the entered discount becomes an amount through Maths.getPromoAmtOf(pu,
     * remise) with flag false; in amount mode it is used as entered with flag true. The total is
     * Maths.getSumOf(pu, qty, discount amount). Any empty or unparsable field throws
     * NumberFormatException, which is swallowed, so the hint and docLineRemise keep their last
     * valid values.
     */
    private void calculateTotAmt(){
        try{
            float qty = Float.parseFloat(quantite.getText().toString());
            BigDecimal pu = new BigDecimal(prixu.getText().toString());
            BigDecimal remise = new BigDecimal(this.remise.getText().toString());
            if(remIsPercent){
                docLineRemise = new LMBRemise(article, pu, qty, Maths.getPromoAmtOf(pu, remise),false);
            }else{
                docLineRemise = new LMBRemise(article, pu, qty, remise,true);
            }
            BigDecimal sum = Maths.getSumOf(pu, qty, docLineRemise.getRemiseAmt(false));
            prixtotal.setHint(sum.toPlainString());
        }catch(NumberFormatException e){}
    }

    /**
     * Returns true and shows a popup for the first blank required field, checked in the order
     * label, quantity, unit price, discount. The comment is optional.
     */
    private boolean blankTest(){
        boolean result = true;
        if (StringUtils.isBlank(libelle.getText().toString())) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_libelle));
        } else if (StringUtils.isBlank(quantite.getText().toString())) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_quantite));
        } else if (StringUtils.isBlank(prixu.getText().toString())) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_pu));
        } else if (StringUtils.isBlank(remise.getText().toString())) {
            displayFormatError(CommonsCore.getResourceString(R.string.popup_remise));
        } else {
            result = false;
        }
        return result;
    }

    /*
     * Fonction qui lance les contrôles de remplissage des champs puis prépare l'article modifié
     */
    private void validation() {


        if(blankTest())return;
        ListVentesHolder.getInstance().getCurrentVente();

        // The new line is built from a new LMBArticle made from the original's data; the label,
        // VAT and edit flag are applied to it.
        LMBArticle newArticle = new LMBArticle(article.getAllDatas());



        String libelle = this.libelle.getText().toString();
        float qty = Float.parseFloat(quantite.getText().toString());
        BigDecimal pu = new BigDecimal(prixu.getText().toString());
        BigDecimal remise = new BigDecimal(this.remise.getText().toString());
        // The discount is recomputed from the current field values rather than taken from the
        // watcher's last result.
        if(remIsPercent){
            docLineRemise = new LMBRemise(article, pu, qty, Maths.getPromoAmtOf(pu, remise),false);
        }else{
            docLineRemise = new LMBRemise(article, pu, qty, remise,true);
        }
        String c = comment.getText().toString();

        if(taxe != null){
            newArticle.upsertTVA(taxe);
        }else{
            newArticle.removeTVA();
        }
        // Clears the must_be_edited flag on the article that goes into the sale line.
        newArticle.setData("must_be_edited", 0);
        newArticle.setData("lib", libelle);
        // The article is added to the current sale together with the unit price, quantity,
        // discount and comment.
        ListVentesHolder.getInstance().getCurrentVente().addDocLineStdImpl(newArticle, pu, qty, docLineRemise, c);

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before the activity finishes.
        KeyboardUtils.hideKeyboard(this, getCurrentFocus());
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }

    /**
     * Only afterTextChanged does anything; it recomputes the total after each edit of a watched
     * field.
     */
    private TextWatcher onInputKeyed = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence c, int start, int before, int count) {


        }
        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }
        @Override
        public void afterTextChanged(Editable arg0) {
            calculateTotAmt();
        }
    };

    /**
     * Lance un popup de warning
     */
    private void displayFormatError(String field) {
        // The message is the prefix, then the field name in quotes, lowercased with the French
        // locale, then the suffix; the popup has a single back button.
        MessagePopup popup = new MessagePopup(this,
                CommonsCore.getResourceString(R.string.error_param_format_prefix) + " '" +
                        field.toLowerCase(Locale.FRANCE) + "' " +
                        CommonsCore.getResourceString(R.string.error_param_format_suffix),
                CommonsCore.getResourceString(R.string.back));
        popup.show();
    }

}
