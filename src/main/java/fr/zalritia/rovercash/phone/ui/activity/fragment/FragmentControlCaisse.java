/*
 * Runs a cash-drawer count screen that records either an opening or a closing control, depending
 * on the stored drawer state. On creation it inflates the form, loads the latest control row and
 * splits every movement not yet attached to a control into four lists by payment mode. As counts
 * are typed or tapped per denomination, a shared watcher recomputes each line total and the grand
 * total. The validate button calls controle(), which builds the theoretic and counted details and
 * computes the error, then may ask for confirmation or a float amount. validateControle() then
 * saves the control, attaches the movements, writes a new float movement, toggles the drawer
 * state, closes the activity and can print a ticket.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.MinMaxInputFilter;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class FragmentControlCaisse extends Fragment {

    /**
     * One filter instance is shared by all fifteen count fields. It is built with the bounds 0 and
     * Integer.MAX_VALUE, which match the int parse that calculateCtrlAmounts applies to each
     * field.
     */
    private static final InputFilter CTRL_INPUT_FILTER = new MinMaxInputFilter(0,Integer.MAX_VALUE);

    /**
     * Each denomination has three views: an EditText for the count, a TextView showing count times
     * face value, and a TextView that adds one to the count when tapped. Suffixes such as 05, 02
     * and 005 map to 0.5, 0.2 and 0.05, as the multipliers in calculateCtrlAmounts show.
     */
    private EditText ctrlEdit500;
    private TextView ctrlTot500;
    private TextView ctrlAdd500;
    private EditText ctrlEdit200;
    private TextView ctrlTot200;
    private TextView ctrlAdd200;
    private EditText ctrlEdit100;
    private TextView ctrlTot100;
    private TextView ctrlAdd100;
    private EditText ctrlEdit50;
    private TextView ctrlTot50;
    private TextView ctrlAdd50;
    private EditText ctrlEdit20;
    private TextView ctrlTot20;
    private TextView ctrlAdd20;
    private EditText ctrlEdit10;
    private TextView ctrlTot10;
    private TextView ctrlAdd10;
    private EditText ctrlEdit5;
    private TextView ctrlTot5;
    private TextView ctrlAdd5;
    private EditText ctrlEdit2;
    private TextView ctrlTot2;
    private TextView ctrlAdd2;
    private EditText ctrlEdit1;
    private TextView ctrlTot1;
    private TextView ctrlAdd1;
    private EditText ctrlEdit05;
    private TextView ctrlTot05;
    private TextView ctrlAdd05;
    private EditText ctrlEdit02;
    private TextView ctrlTot02;
    private TextView ctrlAdd02;
    private EditText ctrlEdit01;
    private TextView ctrlTot01;
    private TextView ctrlAdd01;
    private EditText ctrlEdit005;
    private TextView ctrlTot005;
    private TextView ctrlAdd005;
    private EditText ctrlEdit002;
    private TextView ctrlTot002;
    private TextView ctrlAdd002;
    private EditText ctrlEdit001;
    private TextView ctrlTot001;
    private TextView ctrlAdd001;
    /**
     * Only written to, by calculateCtrlAmounts, to show the grand total followed by the currency
     * string.
     */
    private EditText ctrlTot;
    private Button validateCtrl;
    private CheckBox printCtrl;

    /**
     * Holds the grand total rounded to two decimals and is refreshed on every edit. It stays null
     * until the first text change fires the watcher.
     */
    private BigDecimal caisseCtrlTot;

    /**
     * Each pair is an add view and its count field, in the same order as initMoneyListennerList
     * builds them. The click listeners look a pair up by index, so the order must not change after
     * the listeners are set.
     */
    private List<Pair<TextView,EditText>> addMoneyListener;

    /**
     * Null when caisse_controles has no row. It selects the detail_theorique branch in controle()
     * and decides whether an error is computed and whether the confirmation popup appears.
     */
    private LMBCaisseControle lastCtrl;

    //Mouvements de la dernière ouverture de caisse.
    private List<LMBCaisseMouvement> lastEspeceMouvs = new ArrayList<>(0);
    /**
     * Together with the cash list above, these lists are filled once in initCaisseCtrl according
     * to id_reglement_mode: card 2 or 8, cheque 3 or 9, gift cheque 5 or 11 (cash is 1 or 7).
     * validateControle then stamps every entry with the new control id.
     */
    private List<LMBCaisseMouvement> lastCbMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastCheqMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastGiftCheqMouvs = new ArrayList<>(0);

    /**
     * Produces compact yyyyMMdd strings. The SQL rebuilds the same shape from characters 1-4, 6-7
     * and 9-10 of date_traitement, and because both sides are fixed-width digits, comparing them
     * as strings follows calendar order.
     */
    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached here (false), because the fragment returns it and the
        // framework attaches it.
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_control_caisse, container, false);
        // initContent must run before initInputWatchers, because the watchers and filters are set
        // on the fields that initContent looks up.
        initContent(layout);
        initInputWatchers();

        Configuration configuration = getActivity().getResources().getConfiguration();
        // Screens narrower than 400dp stack the two denomination columns vertically and give each
        // the full width, instead of laying them out side by side.
        if(configuration.screenWidthDp < 400) {
            LinearLayout containerCtrlColumn = (LinearLayout)layout.findViewById(R.id.container_ctrl_columns);
            containerCtrlColumn.setOrientation(LinearLayout.VERTICAL);

            LinearLayout containerCtrlColumn1 = (LinearLayout)layout.findViewById(R.id.container_ctrl_columns1);
            LinearLayout containerCtrlColumn2 = (LinearLayout)layout.findViewById(R.id.container_ctrl_columns2);
            containerCtrlColumn1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            containerCtrlColumn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            containerCtrlColumn.invalidate();
            containerCtrlColumn1.invalidate();
            containerCtrlColumn2.invalidate();

        }

        // A tap starts the whole control flow in controle(), which may open popups before anything
        // is saved.
        validateCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controle();
            }
        });


        // The newest control is picked by calendar day only (date(date)), limited to a single row.
        List<HashMap<String, Object>> lastCtrl = LMBQueryExecutor.rawSelect("select * from caisse_controles order by date(date) desc limit 1");
        if(!lastCtrl.isEmpty()){
            // The local list shadows the field, so the field is set explicitly through this.
            this.lastCtrl = new LMBCaisseControle(lastCtrl.get(0));
            initCaisseCtrl(this.lastCtrl);
        }else{
            // With no previous control, the lists are filled from every unattached movement since
            // 1970.
            initCaisseCtrl(null);
        }
        return layout;
    }

    /**
     * Initialise les différents mouvements de caisses depuis le précédent contrôle.
     * Les différents modes de réglements (espèces, chèques etc..) sont séparés en différentes listes
     *  pour être traités séparément au moment du controle.
     * @param caisseCtrl
     */
    private void initCaisseCtrl(LMBCaisseControle caisseCtrl){
        // Starts empty so that, if the date fails to parse, all four lists stay empty and no
        // movement is attached to the next control.
        List<HashMap<String, Object>> lastMouvs = new ArrayList<>(0);
        if(caisseCtrl != null) {
            try {
                // kk is the 1-24 hour field. This pattern matches the one controle() uses to write
                // the date column, so a stored control date parses back.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
                Date date = formatter.parse(caisseCtrl.getDataAsString("date"));
                // Only movements whose id_caisse_controle is still '-1' are selected, from the day
                // of the last control onward. The time of day is dropped, so movements from
                // earlier that same day still qualify.
                lastMouvs = LMBQueryExecutor.rawSelect("select * from caisse_mouvements where substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2) >= '"+ formatter_yyyyMMdd.format(date) +"' and id_caisse_controle='-1'");
            } catch (ParseException e) {
                // On a parse failure the exception is only logged, and lastMouvs stays the empty
                // list set above.
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        else{
            //Si aucun controle n'a été effectué on controle les mouvements depuis 1970
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Field 1 of Calendar is YEAR, so this keeps today's month, day and time but moves the
            // year to 1970, making the day filter admit almost any unattached movement.
            cal.set(1, 1970);
            Date date = cal.getTime();
            lastMouvs = LMBQueryExecutor.rawSelect("select * from caisse_mouvements where substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2) >= '"+ formatter_yyyyMMdd.format(date) +"' and id_caisse_controle='-1'");
        }
        if(!lastMouvs.isEmpty()){
            for(HashMap<String, Object> map : lastMouvs){
                LMBCaisseMouvement caisseMouv = new LMBCaisseMouvement(map);
                // Each fetched movement is given qte 1, the same qte field that getDetailControle
                // fills with denomination counts, so each movement stands for one unit in the JSON
                // details.
                caisseMouv.setData("qte",1);
                // Each branch checks two mode values. A movement with any other mode value fails
                // all four tests and is skipped, so it is neither listed in the details nor
                // attached by validateControle.
                if(caisseMouv.getDataAsInt("id_reglement_mode") == 1 || caisseMouv.getDataAsInt("id_reglement_mode") == 7) {
                    lastEspeceMouvs.add(caisseMouv);
                }
                else if(caisseMouv.getDataAsInt("id_reglement_mode") == 2 || caisseMouv.getDataAsInt("id_reglement_mode") == 8) {
                    lastCbMouvs.add(caisseMouv);
                }
                else if(caisseMouv.getDataAsInt("id_reglement_mode") == 3 || caisseMouv.getDataAsInt("id_reglement_mode") == 9) {
                    lastCheqMouvs.add(caisseMouv);
                }
                else if(caisseMouv.getDataAsInt("id_reglement_mode") == 5 || caisseMouv.getDataAsInt("id_reglement_mode") == 11) {
                    lastGiftCheqMouvs.add(caisseMouv);
                }
            }
        }

    }


    /**
     * One watcher instance serves all fifteen count fields. Any change in any field recomputes
     * every line and the grand total.
     */
    private final TextWatcher caisseCtrlWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void afterTextChanged(Editable s) {
            calculateCtrlAmounts();
        }
    };

    //Quand la caisse est déjà ouverte lors du contrôle, cette fonction permet de valider le controle tout en rentrant le montant du fond de caisse.
    private void askFondDeCaisse(final LMBCaisseControle controle, final BigDecimal countedSum){
        // Opened only when the drawer is currently open, that is for a closing control. The
        // entered amount becomes the float stored in the new cash movement.
        InputPopup popup = new InputPopup(getActivity(), CommonsCore.getResourceString(R.string.header_fond_de_caisse_lt));
        popup.setDefaultValue("0");
        // TYPE_CLASS_NUMBER without the decimal flag makes the keyboard offer whole numbers.
        popup.setInputType(InputType.TYPE_CLASS_NUMBER);
        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                try {
                    BigDecimal fdc = new BigDecimal(input);
                    // A float larger than the counted notes and coins is refused. Only a message
                    // is shown, nothing is saved, and the user has to press validate again.
                    if (fdc.compareTo(countedSum) > 0) {
                        MessagePopup popup = new MessagePopup(getActivity(), CommonsCore.getResourceString(R.string.fdc_higher_than_counted_sum), CommonsCore.getResourceString(R.string.cancel));
                        popup.show();
                    } else {
                        // The float passes the check, so the control is saved with this amount as
                        // the float.
                        validateControle(controle,fdc);
                    }
                } catch (NumberFormatException nfe) {
                    // new BigDecimal throws on input such as an empty string. The user sees a
                    // toast and the same popup reopens with the same control and counted sum.
                    ToastPopup popup = new ToastPopup(getActivity(), CommonsCore.getResourceString(R.string.invalid_amt));
                    popup.show();
                    askFondDeCaisse(controle,countedSum);
                }
            }
        });
        popup.show();
    }

    /**
     * Called once, from onCreateView, after initContent has assigned the fields.
     */
    private void initInputWatchers(){
        ctrlEdit500.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit200.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit100.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit50.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit20.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit10.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit5.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit2.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit1.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit05.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit02.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit01.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit005.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit002.addTextChangedListener(caisseCtrlWatcher);
        ctrlEdit001.addTextChangedListener(caisseCtrlWatcher);

        // setFilters replaces the field's whole filter array, so this range filter becomes the
        // only input filter on each count field.
        ctrlEdit500.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit200.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit100.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit50.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit20.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit10.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit5.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit2.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit1.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit05.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit02.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit01.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit005.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit002.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
        ctrlEdit001.setFilters(new InputFilter[]{CTRL_INPUT_FILTER});
    }

    /**
     * Blank fields count as 0. Each line is count times face value as a float, shown after
     * conversion to BigDecimal and HALF_UP rounding to two decimals. For example, 3 in the 20
     * field shows 60.00, and 7 in the 0.05 field gives 0.35f, shown as 0.35.
     */
    private void calculateCtrlAmounts(){
        Integer p500 = Integer.parseInt( StringUtils.isBlank(ctrlEdit500.getText().toString()) ? "0" : ctrlEdit500.getText().toString());
        float tot500 = p500* 500f;
        // The rounded amount is shown as a plain decimal string, without exponent notation.
        ctrlTot500.setText(Html.fromHtml(new BigDecimal(tot500).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p200 = Integer.parseInt( StringUtils.isBlank(ctrlEdit200.getText().toString()) ? "0" : ctrlEdit200.getText().toString());
        float tot200 = p200* 200f;
        ctrlTot200.setText(Html.fromHtml(new BigDecimal(tot200).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p100 = Integer.parseInt( StringUtils.isBlank(ctrlEdit100.getText().toString()) ? "0" : ctrlEdit100.getText().toString());
        float tot100 = p100 * 100f;
        ctrlTot100.setText(Html.fromHtml(new BigDecimal(tot100).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p50 = Integer.parseInt( StringUtils.isBlank(ctrlEdit50.getText().toString()) ? "0" : ctrlEdit50.getText().toString());
        float tot50 = p50 * 50f;
        ctrlTot50.setText(Html.fromHtml(new BigDecimal(tot50).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p20 = Integer.parseInt( StringUtils.isBlank(ctrlEdit20.getText().toString()) ? "0" : ctrlEdit20.getText().toString());
        float tot20 = p20*20f;
        ctrlTot20.setText(Html.fromHtml(new BigDecimal(tot20).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p10 = Integer.parseInt( StringUtils.isBlank(ctrlEdit10.getText().toString()) ? "0" : ctrlEdit10.getText().toString());
        float tot10 = p10*10f;
        ctrlTot10.setText(Html.fromHtml(new BigDecimal(tot10).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p5 = Integer.parseInt( StringUtils.isBlank(ctrlEdit5.getText().toString()) ? "0" : ctrlEdit5.getText().toString());
        float tot5 = p5*5f;
        ctrlTot5.setText(Html.fromHtml(new BigDecimal(tot5).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p2 = Integer.parseInt( StringUtils.isBlank(ctrlEdit2.getText().toString()) ? "0" : ctrlEdit2.getText().toString());
        float tot2 = p2*2f;
        ctrlTot2.setText(Html.fromHtml(new BigDecimal(tot2).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p1 = Integer.parseInt( StringUtils.isBlank(ctrlEdit1.getText().toString()) ? "0" : ctrlEdit1.getText().toString());
        float tot1 = p1 * 1f;
        ctrlTot1.setText(Html.fromHtml(new BigDecimal(tot1).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p05 = Integer.parseInt( StringUtils.isBlank(ctrlEdit05.getText().toString()) ? "0" : ctrlEdit05.getText().toString());
        float tot05 = p05* 0.5f;
        ctrlTot05.setText(Html.fromHtml(new BigDecimal(tot05).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p02 = Integer.parseInt( StringUtils.isBlank(ctrlEdit02.getText().toString()) ? "0" : ctrlEdit02.getText().toString());
        float tot02 = p02* 0.2f;
        ctrlTot02.setText(Html.fromHtml(new BigDecimal(tot02).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p01 = Integer.parseInt( StringUtils.isBlank(ctrlEdit01.getText().toString()) ? "0" : ctrlEdit01.getText().toString());
        float tot01 = p01 * 0.1f;
        ctrlTot01.setText(Html.fromHtml(new BigDecimal(tot01).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p005 = Integer.parseInt( StringUtils.isBlank(ctrlEdit005.getText().toString()) ? "0" : ctrlEdit005.getText().toString());
        float tot005 = p005* 0.05f;
        ctrlTot005.setText(Html.fromHtml(new BigDecimal(tot005).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p002 = Integer.parseInt( StringUtils.isBlank(ctrlEdit002.getText().toString()) ? "0" : ctrlEdit002.getText().toString());
        float tot002 = p002* 0.02f;
        ctrlTot002.setText(Html.fromHtml(new BigDecimal(tot002).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        Integer p001 = Integer.parseInt( StringUtils.isBlank(ctrlEdit001.getText().toString()) ? "0" : ctrlEdit001.getText().toString());
        float tot001 = p001 * 0.01f;
        ctrlTot001.setText(Html.fromHtml(new BigDecimal(tot001).setScale(2, RoundingMode.HALF_UP).toPlainString()));

        // The float line totals are summed before rounding. With only the two example lines above,
        // the sum is 60.35, and after setScale(2, HALF_UP) the total shows 60.35 followed by the
        // currency.
        float tot = tot500 + tot200 + tot100 + tot50 + tot20 + tot10 + tot5 + tot2 + tot1 + tot05 + tot02 + tot01 + tot005 + tot002 + tot001;
        caisseCtrlTot = new BigDecimal(tot);
        caisseCtrlTot = caisseCtrlTot.setScale(2, RoundingMode.HALF_UP);
        ctrlTot.setText(Html.fromHtml(caisseCtrlTot.toPlainString()+ " " + CommonsCore.getResourceString(R.string.devise)));
    }

    //Fonction principale du contrôle de la caisse
    public void controle(){
        // Called from the validate button. It fills a new control object, then either saves it
        // directly, asks for confirmation, or asks for the float first.
        final LMBCaisseControle controle = new LMBCaisseControle();
        controle.setData("id_caisse", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));
        // Same pattern as the one initCaisseCtrl parses, so the next screen can read this date
        // back.
        controle.setData("date", new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE).format(Calendar.getInstance().getTime()));
        controle.setData("id_vendeur", ListVendeursHolder.getInstance().getCurrentId());
        boolean isCaisseOpened = false;
        String caisseState = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        // A state matching "1" means the drawer is open now, so this control closes it; any other
        // value makes this an opening control.
        if("1".matches(caisseState))
            isCaisseOpened = true;
        if(isCaisseOpened){
            controle.setData("type_controle", "fermeture");
        }
        else{
            controle.setData("type_controle", "ouverture");
        }

        /**
         * Récupération des mouvements de type espece théoriques au moment du contrôle (Mouvements depuis le dernier contrôle).
         **/
        if(isCaisseOpened || lastCtrl == null) {
            if (isCaisseOpened) { //Si la caisse est ouverte, on reprends tous les mouvements depuis le début de la période contrôlée.
                JSONArray array = new JSONArrayParcelable();
                for (LMBCaisseMouvement mouv : lastEspeceMouvs) {
                    array.put(mouv.toJSONDetail()); //Ajout du fond de caisse
                }
                for (LMBCaisseMouvement mouv : lastCbMouvs)
                    array.put(mouv.toJSONDetail());
                for (LMBCaisseMouvement mouv : lastCheqMouvs)
                    array.put(mouv.toJSONDetail());
                for (LMBCaisseMouvement mouv : lastGiftCheqMouvs)
                    array.put(mouv.toJSONDetail());

                controle.setData("detail_theorique", array.toString());
            } else { //Aucun contrôle précédent : contrôle théorique vide (pas de calcul d'écart à l'ouverture)
                controle.setData("detail_theorique",  "[]");
            }
        } else if(lastCtrl != null && !isCaisseOpened) { //Si la caisse est fermée on reprend uniquement le fond de caisse
            if (!lastEspeceMouvs.isEmpty()) {
                // The first cash movement is whatever the query returned first. If the cash list
                // is empty, detail_theorique is not set at all on this control.
                controle.setData("detail_theorique", "[" + lastEspeceMouvs.get(0).toJSONDetail() + "]");
            }
        }


        /**
         * Récupération du détail de la déclaration en nombre de billets/pièces
         **/
        if(!isCaisseOpened) {
            // At opening, the counted detail holds only the fifteen denomination lines.
            controle.setData("detail_controle",  getDetailControle());
        } else {
            // At closing, the card, cheque and gift-cheque movements are appended after the
            // denomination lines. They also appear in the theoretic detail, so these modes are
            // copied across rather than counted.
            JSONArray array = getDetailControle();
            for (LMBCaisseMouvement mouv : lastCbMouvs) {
                array.put(mouv.toJSONDetail());
            }
            for (LMBCaisseMouvement mouv : lastCheqMouvs) {
                array.put(mouv.toJSONDetail());
            }
            for (LMBCaisseMouvement mouv : lastGiftCheqMouvs) {
                array.put(mouv.toJSONDetail());
            }
            controle.setData("detail_controle", array.toString());
        }

        // Both sums come from the JSON details set above, computed by LMBCaisseControle.
        BigDecimal theoricSum = controle.getTheoricSum();
        BigDecimal controledSum = controle.getControledSum();
        BigDecimal error;
        if( isCaisseOpened || lastCtrl != null ) {
            // error is counted minus theoretic. For example, a theoretic 150.00 against a counted
            // 148.50 gives -1.50, stored as montant_erreur.
            error = controledSum.subtract(theoricSum).setScale(2, RoundingMode.HALF_UP);
        } else {
            // Opening with no previous control has nothing to compare against, so the error is
            // fixed at 0.00.
            error = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        controle.setData("montant_erreur", error.toPlainString());
        controle.setData("commentaire", "");



        //Validation de saisi
        final BigDecimal countedSum = LMBCaisseControle.getSumOf(getDetailControle().toString());
        // The popup is skipped when there is no previous control, even if the drawer is open and
        // the error is nonzero.
        if(error.compareTo(BigDecimal.ZERO) != 0 && lastCtrl != null) {
            final String text = CommonsCore.getResourceString(R.string.erreur_caisse_comptage) + " : " + error.toPlainString() + " €.";
            YesNoPopup popup = new YesNoPopup(getActivity(), text);
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.go_on));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.count_again));
            // The anonymous listener needs a final copy, because isCaisseOpened is reassigned
            // earlier in the method.
            final boolean finalIsCaisseOpened = isCaisseOpened;
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    // "No" (count again) does nothing, which leaves the form as it is so the user
                    // can correct counts and press validate again.
                    if (yes) {
                        //Demande le montant du fond de caisse (à la fermeture)
                        if(finalIsCaisseOpened){
                            askFondDeCaisse(controle,countedSum);
                        } else {//La caisse est fermée : le montant compté sert de fond de caisse.
                            validateControle(controle,countedSum);
                        }
                    }

                }
            });
            popup.show();
        } else {
            //Demande le montant du fond de caisse (à la fermeture)
            if(isCaisseOpened){
                // No discrepancy, or no previous control: the flow goes straight to the float step
                // without confirmation.
                askFondDeCaisse(controle,countedSum);
            } else {//La caisse est fermée : le montant compté sert de fond de caisse.
                validateControle(controle,countedSum);
            }
        }
    }

    /**
     * Enregistre le contrôle d'ouverture ou de fermeture de la caisse, y rattache les mouvements,
     * crée le mouvement de fond de caisse et bascule l'état de la caisse.
     * @param controle
     * @param fondDeCaisse montant du fond de caisse.
     */
    private void validateControle(LMBCaisseControle controle, BigDecimal fondDeCaisse){
        // The control is saved first, because its generated id is needed to attach the movements
        // below.
        long id = LMBQueryExecutor.saveInActiveDatabase(controle);
        // Read again here, before the toggle further down, so it still describes the state from
        // before this control.
        boolean isCaisseOpened = false;
        String caisseState = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        if("1".matches(caisseState))
            isCaisseOpened = true;
        JSONArray lst_caisse_move = new JSONArrayParcelable();
        for(LMBCaisseMouvement mouv : lastEspeceMouvs){

            // Writing the new control id moves the movement out of the '-1' set, so the next
            // control's query no longer selects it.
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv,false);
            lst_caisse_move.put(mouv.getKeyValue());
        }
        for(LMBCaisseMouvement mouv : lastCbMouvs){
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv,false);
            lst_caisse_move.put(mouv.getKeyValue());
        }
        for(LMBCaisseMouvement mouv : lastCheqMouvs){
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv,false);
            lst_caisse_move.put(mouv.getKeyValue());
        }
        for(LMBCaisseMouvement mouv : lastGiftCheqMouvs) {
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv,false);
            lst_caisse_move.put(mouv.getKeyValue());
        }
        // Set after the save above, on the same object used for the queued event and the printed
        // ticket.
        controle.setData("lst_caisse_move", lst_caisse_move.toString());
        // The new float is a cash movement (mode 1) with id_caisse_controle -1, so the next
        // control's query finds it as unattached. There it lands in the cash list and can be the
        // entry that a closed-drawer control uses as its theoretic detail.
        LMBCaisseMouvement mouvement = new LMBCaisseMouvement();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
        mouvement.setData("date_move",formatter.format(Calendar.getInstance().getTime()));
        mouvement.setData("date_traitement",formatter.format(Calendar.getInstance().getTime()));
        mouvement.setData("id_caisse", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));
        mouvement.setData("id_caisse_controle", -1);
        mouvement.setData("id_devise",new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID));
        mouvement.setData("id_doc", -1);
        mouvement.setData("type_doc", "");
        mouvement.setData("id_reglement_mode",1);
        mouvement.setData("infos_supp", "{}");
        // For example, 120 from the popup is stored as "120.00".
        mouvement.setData("montant",fondDeCaisse.setScale(2, RoundingMode.HALF_UP).toPlainString());
        LMBQueryExecutor.saveInActiveDatabase(mouvement);
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        // Sync events are queued only when the active profile is an LMBProfile; otherwise the data
        // stays in the local database only.
        if(profile instanceof LMBProfile) {
            if(isCaisseOpened) { // Rajoute le fond de caisse comme info supplémentaire dans le JSON du controle.
                controle.setData("fond_de_caisse", new JSONObjectParcelable(mouvement.getParams()));
            }
            LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, controle);
            MetaFront.queueSaveOperation(event);
        }

        // save du fond de caisse d'ouverture
        if(profile instanceof LMBProfile && !isCaisseOpened) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, mouvement);
            MetaFront.queueSaveOperation(event);
        }

        // update la variable "caisseState" si la caisse est ouverte on met à -1 sinon à 1.
        MappingManager manager = new MappingManager();
        // The state is flipped: open ("1") becomes "-1" and anything else becomes "1", and the
        // change time is recorded with it.
        manager.setVariableValue(RoverCashConfig.Variables.CAISSE_STATE, isCaisseOpened ? "-1" : "1");
        manager.setVariableValue(RoverCashConfig.Variables.CAISSE_STATE_DATE, formatter.format(Calendar.getInstance().getTime()));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.popup_end_control, null, false);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        String message;
        if(isCaisseOpened)
            message = CommonsCore.getResourceString(R.string.caisse_control_now_closed);
        else
            message = CommonsCore.getResourceString(R.string.caisse_control_now_open);

        // The message matches the new state: closed after a closing control, open after an opening
        // one.
        RoverCashMessageService.getInstance().postInfo(message);

        // The hosting activity is finished with a fade transition, and printing is then requested.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        // When the checkbox is ticked, the control is queued as a ticket for the active printer.
        // If no printer is set, an info message is posted instead.
        if(printCtrl.isChecked()){
            LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
            ticketPrinter.queueTicket(controle);
            AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
            if(printer != null) {
                printer.print(getActivity(), ticketPrinter, new SimplePrinterCallback());
            } else {
                RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_added));
            }
        }
    }

    /**
     * Builds fifteen cash (mode 1) entries from 500 down to 0.01, each with the raw text of its
     * count field as qte, which may be empty. A single movement object is reused, and each entry
     * is taken through toJSONDetail right after its montant and qte are set.
     */
    private JSONArray getDetailControle(){
        JSONArray array = new JSONArrayParcelable();
        LMBCaisseMouvement mouv = new LMBCaisseMouvement();
        mouv.setData("id_reglement_mode",1);
        mouv.setData("montant", 500);
        mouv.setData("qte", ctrlEdit500.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 200);
        mouv.setData("qte", ctrlEdit200.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 100);
        mouv.setData("qte", ctrlEdit100.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 50);
        mouv.setData("qte", ctrlEdit50.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 20);
        mouv.setData("qte", ctrlEdit20.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 10);
        mouv.setData("qte", ctrlEdit10.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 5);
        mouv.setData("qte", ctrlEdit5.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 2);
        mouv.setData("qte", ctrlEdit2.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 1);
        mouv.setData("qte", ctrlEdit1.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.5);
        mouv.setData("qte", ctrlEdit05.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.2);
        mouv.setData("qte", ctrlEdit02.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.1);
        mouv.setData("qte", ctrlEdit01.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.05);
        mouv.setData("qte", ctrlEdit005.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.02);
        mouv.setData("qte", ctrlEdit002.getText().toString());
        array.put(mouv.toJSONDetail());
        mouv.setData("montant", 0.01);
        mouv.setData("qte", ctrlEdit001.getText().toString());
        array.put(mouv.toJSONDetail());
        return array;
    }


    /*---------------------------------------------------------------------*
    /*                               Ui Elements                           *
    /*---------------------------------------------------------------------*/

    private void initContent(LinearLayout layout){
        // Each lookup uses the id matching its field name. The result casts assume the layout
        // declares these view types.
        ctrlEdit500 = (EditText)layout.findViewById(R.id.ctrl_edit_500);
        ctrlTot500 = (TextView)layout.findViewById(R.id.ctrl_tot_500);
        ctrlAdd500 = (TextView)layout.findViewById(R.id.ctrl_add_500);

        ctrlEdit200 = (EditText)layout.findViewById(R.id.ctrl_edit_200);
        ctrlTot200 = (TextView)layout.findViewById(R.id.ctrl_tot_200);
        ctrlAdd200 = (TextView)layout.findViewById(R.id.ctrl_add_200);

        ctrlEdit100 = (EditText)layout.findViewById(R.id.ctrl_edit_100);
        ctrlTot100 = (TextView)layout.findViewById(R.id.ctrl_tot_100);
        ctrlAdd100 = (TextView)layout.findViewById(R.id.ctrl_add_100);

        ctrlEdit50 = (EditText)layout.findViewById(R.id.ctrl_edit_50);
        ctrlTot50 = (TextView)layout.findViewById(R.id.ctrl_tot_50);
        ctrlAdd50 = (TextView)layout.findViewById(R.id.ctrl_add_50);

        ctrlEdit20 = (EditText)layout.findViewById(R.id.ctrl_edit_20);
        ctrlTot20 = (TextView)layout.findViewById(R.id.ctrl_tot_20);
        ctrlAdd20 = (TextView)layout.findViewById(R.id.ctrl_add_20);

        ctrlEdit10 = (EditText)layout.findViewById(R.id.ctrl_edit_10);
        ctrlTot10 = (TextView)layout.findViewById(R.id.ctrl_tot_10);
        ctrlAdd10 = (TextView)layout.findViewById(R.id.ctrl_add_10);

        ctrlEdit5 = (EditText)layout.findViewById(R.id.ctrl_edit_5);
        ctrlTot5 = (TextView)layout.findViewById(R.id.ctrl_tot_5);
        ctrlAdd5 = (TextView)layout.findViewById(R.id.ctrl_add_5);

        ctrlEdit2 = (EditText)layout.findViewById(R.id.ctrl_edit_2);
        ctrlTot2 = (TextView)layout.findViewById(R.id.ctrl_tot_2);
        ctrlAdd2 = (TextView)layout.findViewById(R.id.ctrl_add_2);

        ctrlEdit1 = (EditText)layout.findViewById(R.id.ctrl_edit_1);
        ctrlTot1 = (TextView)layout.findViewById(R.id.ctrl_tot_1);
        ctrlAdd1 = (TextView)layout.findViewById(R.id.ctrl_add_1);

        ctrlEdit05 = (EditText)layout.findViewById(R.id.ctrl_edit_05);
        ctrlTot05 = (TextView)layout.findViewById(R.id.ctrl_tot_05);
        ctrlAdd05 = (TextView)layout.findViewById(R.id.ctrl_add_05);

        ctrlEdit02 = (EditText)layout.findViewById(R.id.ctrl_edit_02);
        ctrlTot02 = (TextView)layout.findViewById(R.id.ctrl_tot_02);
        ctrlAdd02 = (TextView)layout.findViewById(R.id.ctrl_add_02);

        ctrlEdit01 = (EditText)layout.findViewById(R.id.ctrl_edit_01);
        ctrlTot01 = (TextView)layout.findViewById(R.id.ctrl_tot_01);
        ctrlAdd01 = (TextView)layout.findViewById(R.id.ctrl_add_01);

        ctrlEdit005 = (EditText)layout.findViewById(R.id.ctrl_edit_005);
        ctrlTot005 = (TextView)layout.findViewById(R.id.ctrl_tot_005);
        ctrlAdd005 = (TextView)layout.findViewById(R.id.ctrl_add_005);

        ctrlEdit002 = (EditText)layout.findViewById(R.id.ctrl_edit_002);
        ctrlTot002 = (TextView)layout.findViewById(R.id.ctrl_tot_002);
        ctrlAdd002 = (TextView)layout.findViewById(R.id.ctrl_add_002);

        ctrlEdit001 = (EditText)layout.findViewById(R.id.ctrl_edit_001);
        ctrlTot001 = (TextView)layout.findViewById(R.id.ctrl_tot_001);
        ctrlAdd001 = (TextView)layout.findViewById(R.id.ctrl_add_001);

        ctrlTot = (EditText)layout.findViewById(R.id.ctrl_controled_amt);

        printCtrl = (CheckBox)layout.findViewById(R.id.ctrl_print_rapport);

        validateCtrl = (Button)layout.findViewById(R.id.caisse_ctrl_button);
        // When the drawer is open, the button is relabelled for closing. Otherwise it keeps the
        // label from the layout.
        String caisseState = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        if("1".matches(caisseState)) {
            validateCtrl.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_close));
        }

        // Must run last here, because it reads the add and edit views assigned above.
        initMoneyListennerList();
    }

    /**
     * Pairs each add view with its count field and sets a click listener that adds one to that
     * field.
     */
    private void initMoneyListennerList(){
        addMoneyListener = new ArrayList<>();
        addMoneyListener.add(new Pair<>(ctrlAdd500, ctrlEdit500));
        addMoneyListener.add(new Pair<>(ctrlAdd200, ctrlEdit200));
        addMoneyListener.add(new Pair<>(ctrlAdd100, ctrlEdit100));
        addMoneyListener.add(new Pair<>(ctrlAdd50, ctrlEdit50));
        addMoneyListener.add(new Pair<>(ctrlAdd20, ctrlEdit20));
        addMoneyListener.add(new Pair<>(ctrlAdd10, ctrlEdit10));
        addMoneyListener.add(new Pair<>(ctrlAdd5, ctrlEdit5));
        addMoneyListener.add(new Pair<>(ctrlAdd2, ctrlEdit2));
        addMoneyListener.add(new Pair<>(ctrlAdd1, ctrlEdit1));
        addMoneyListener.add(new Pair<>(ctrlAdd05, ctrlEdit05));
        addMoneyListener.add(new Pair<>(ctrlAdd02, ctrlEdit02));
        addMoneyListener.add(new Pair<>(ctrlAdd01, ctrlEdit01));
        addMoneyListener.add(new Pair<>(ctrlAdd005, ctrlEdit005));
        addMoneyListener.add(new Pair<>(ctrlAdd002, ctrlEdit002));
        addMoneyListener.add(new Pair<>(ctrlAdd001, ctrlEdit001));

        for(int i=0; i<addMoneyListener.size(); i++) {
            // The index is copied into a final local so each anonymous listener keeps its own pair
            // position.
            final int finalI = i;
            addMoneyListener.get(i).first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int nb = 0;
                    String str = addMoneyListener.get(finalI).second.getText().toString();
                    // A blank field is treated as 0, so the first tap sets "1", and a field
                    // holding "4" becomes "5".
                    if(!StringUtils.isBlank(str) && str != "") {
                        nb = Integer.parseInt(str);
                    }
                    // setText fires the shared watcher, so line and grand totals update after each
                    // tap.
                    addMoneyListener.get(finalI).second.setText(String.valueOf(nb+1));
                }
            });
        }

    }
}
