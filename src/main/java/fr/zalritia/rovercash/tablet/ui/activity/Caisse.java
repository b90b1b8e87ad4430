/*
 * Screen for counting the register's cash, either to open it or to close it. On inflation it binds
 * the views, reads the stored register state and loads the latest control, creating and saving an
 * opening control if none exists. It then gathers the unlinked register movements dated on or
 * after that control into four lists by payment mode and shows their totals. Editing a
 * denomination count recomputes the line totals and the grand total. Validating builds a control
 * with theoretical and counted details and computes the gap, which may lead to a recount. It then
 * asks for the float when closing, then a comment, and validateControle saves everything, flips
 * the state, optionally prints and finishes.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.ui.MinMaxInputFilter;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.ReglementAmountPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

/**
 * The whole flow runs inside this activity. The content view comes from getContentLayout, and
 * every exit goes through finish(), either after a validated control or on back press.
 */
public class Caisse extends LMBTabletActivity {

    /**
     * Tag used for the consistency warnings logged in initContent.
     */
    private static final String TAG = "FragmentAdminCaisse";

    /**
     * A shared formatter that turns the last control's date into an eight-digit yyyyMMdd key.
     * initCaisseCtrl compares that key as text with digits taken from date_traitement. The locale
     * is fixed so the digits do not depend on the device settings.
     */
    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    /**
     * Built with bounds 0 and Integer.MAX_VALUE. One instance is installed on all fifteen count
     * fields by initContent.
     */
    private static InputFilter CTRL_INPUT_FILTER = new MinMaxInputFilter(0, Integer.MAX_VALUE);

    /**
     * Each denomination has three views: the count typed by the user, the line total written by
     * calculateCtrlAmounts, and an add button that raises the count by one.
     */
    @InjectView(R.id.ctrl_edit_500)
    EditText ctrlEdit500;
    @InjectView(R.id.ctrl_tot_500)
    TextView ctrlTot500;
    @InjectView(R.id.ctrl_add_500)
    TextView ctrlAdd500;

    @InjectView(R.id.ctrl_edit_200)
    EditText ctrlEdit200;
    @InjectView(R.id.ctrl_tot_200)
    TextView ctrlTot200;
    @InjectView(R.id.ctrl_add_200)
    TextView ctrlAdd200;

    @InjectView(R.id.ctrl_edit_100)
    EditText ctrlEdit100;
    @InjectView(R.id.ctrl_tot_100)
    TextView ctrlTot100;
    @InjectView(R.id.ctrl_add_100)
    TextView ctrlAdd100;

    @InjectView(R.id.ctrl_edit_50)
    EditText ctrlEdit50;
    @InjectView(R.id.ctrl_tot_50)
    TextView ctrlTot50;
    @InjectView(R.id.ctrl_add_50)
    TextView ctrlAdd50;

    @InjectView(R.id.ctrl_edit_20)
    EditText ctrlEdit20;
    @InjectView(R.id.ctrl_tot_20)
    TextView ctrlTot20;
    @InjectView(R.id.ctrl_add_20)
    TextView ctrlAdd20;

    @InjectView(R.id.ctrl_edit_10)
    EditText ctrlEdit10;
    @InjectView(R.id.ctrl_tot_10)
    TextView ctrlTot10;
    @InjectView(R.id.ctrl_add_10)
    TextView ctrlAdd10;

    @InjectView(R.id.ctrl_edit_5)
    EditText ctrlEdit5;
    @InjectView(R.id.ctrl_tot_5)
    TextView ctrlTot5;
    @InjectView(R.id.ctrl_add_5)
    TextView ctrlAdd5;

    @InjectView(R.id.ctrl_edit_2)
    EditText ctrlEdit2;
    @InjectView(R.id.ctrl_tot_2)
    TextView ctrlTot2;
    @InjectView(R.id.ctrl_add_2)
    TextView ctrlAdd2;

    @InjectView(R.id.ctrl_edit_1)
    EditText ctrlEdit1;
    @InjectView(R.id.ctrl_tot_1)
    TextView ctrlTot1;
    @InjectView(R.id.ctrl_add_1)
    TextView ctrlAdd1;

    @InjectView(R.id.ctrl_edit_05)
    EditText ctrlEdit05;
    @InjectView(R.id.ctrl_tot_05)
    TextView ctrlTot05;
    @InjectView(R.id.ctrl_add_05)
    TextView ctrlAdd05;

    @InjectView(R.id.ctrl_edit_02)
    EditText ctrlEdit02;
    @InjectView(R.id.ctrl_tot_02)
    TextView ctrlTot02;
    @InjectView(R.id.ctrl_add_02)
    TextView ctrlAdd02;

    @InjectView(R.id.ctrl_edit_01)
    EditText ctrlEdit01;
    @InjectView(R.id.ctrl_tot_01)
    TextView ctrlTot01;
    @InjectView(R.id.ctrl_add_01)
    TextView ctrlAdd01;

    @InjectView(R.id.ctrl_edit_005)
    EditText ctrlEdit005;
    @InjectView(R.id.ctrl_tot_005)
    TextView ctrlTot005;
    @InjectView(R.id.ctrl_add_005)
    TextView ctrlAdd005;

    @InjectView(R.id.ctrl_edit_002)
    EditText ctrlEdit002;
    @InjectView(R.id.ctrl_tot_002)
    TextView ctrlTot002;
    @InjectView(R.id.ctrl_add_002)
    TextView ctrlAdd002;

    @InjectView(R.id.ctrl_edit_001)
    EditText ctrlEdit001;
    @InjectView(R.id.ctrl_tot_001)
    TextView ctrlTot001;
    @InjectView(R.id.ctrl_add_001)
    TextView ctrlAdd001;

    /**
     * Shows the sum of all line totals with the currency; calculateCtrlAmounts rewrites it on
     * every count edit.
     */
    @InjectView(R.id.ctrl_controled_amt)
    EditText ctrlTot;


    /**
     * Container for the cash row. The card, cheque and gift cheque containers below are hidden
     * when the register is being opened, so only cash is shown then.
     */
    @InjectView(R.id.ctrl_espece)
    View ctrlEspece;
    @InjectView(R.id.ctrl_espece_label)
    TextView ctrlEspeceLabel;
    @InjectView(R.id.ctrl_espece_montant)
    TextView ctrlEspeceMontant;

    @InjectView(R.id.ctrl_cb)
    View ctrlCb;
    @InjectView(R.id.ctrl_cb_montant)
    TextView ctrlCbMontant;
    @InjectView(R.id.ctrl_cb_label)
    TextView ctrlCbLabel;

    @InjectView(R.id.ctrl_cheq)
    View ctrlCheq;
    @InjectView(R.id.ctrl_cheq_montant)
    TextView ctrlCheqMontant;
    @InjectView(R.id.ctrl_cheq_label)
    TextView ctrlCheqLabel;

    @InjectView(R.id.ctrl_gift_cheq)
    View ctrlGiftCheq;
    @InjectView(R.id.ctrl_gift_cheq_montant)
    TextView ctrlGiftCheqMontant;
    @InjectView(R.id.ctrl_gift_cheq_label)
    TextView ctrlGiftCheqLabel;

    /**
     * The label depends on whether the register is being opened or closed. When checked,
     * validateControle queues the saved control for printing.
     */
    @InjectView(R.id.ctrl_print_rapport)
    CheckBox printCtrl;

    /**
     * The label switches between the open and close texts. initContent hides the button when the
     * current seller lacks register-admin rights.
     */
    @InjectView(R.id.caisse_ctrl_button)
    Button validateCtrl;
    /**
     * Root of the inflated screen, kept so that ReglementAmountPopup can be shown over it,
     * including when it is shown again after a rejected amount.
     */
    private LinearLayout layout;

    /**
     * True when the stored state is "1". It means this control closes the register; false means it
     * opens it. The flag drives labels, visibility, detail building, the float prompt and the new
     * state value written at the end.
     */
    private boolean isCaisseOpened;
    /**
     * The most recent control by descending id, or a freshly saved opening control when the table
     * is empty. It is set before initCaisseCtrl reads its date.
     */
    private LMBCaisseControle lastCtrl;
    /**
     * Pairs each add button with its count field in denomination order. A click listener finds its
     * pair through the index it captured.
     */
    private List<Pair<TextView, EditText>> addMoneyListener;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        layout = (LinearLayout) inflater.inflate(R.layout.subactivity_caisse, container, false);
        ButterKnife.inject(this, layout);
        initContent(layout);
        return layout;
    }

    /*
     *                        **** CONTROLES ****
     */

    private void askComment(LMBCaisseControle controle, BigDecimal fondDeCaisse) {
        // Asks for a free-text comment before saving. The validate listener passes the typed text
        // to validateControle, and the close listener also calls validateControle, with an empty
        // comment, so dismissing the popup still saves the control.
        InputPopup popup = new InputPopup(this, CommonsCore.getResourceString(R.string.control_leave_comment));
        popup.setLargeInput(true);
        popup.setMultiLineInput(true);

        popup.setOnCloseListener(new InputPopup.OnInputPopupCloseListener() {
            @Override
            public void onClose() {
                validateControle(controle, fondDeCaisse, "");
            }
        });
        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String inputValue) {
                validateControle(controle, fondDeCaisse, inputValue);
            }
        });
        popup.show();
    }

    /**
     * Saves the control first because its new id is needed to link the pending movements. It then
     * records the float as a new cash movement, queues sync events for an LMBProfile, writes the
     * new register state, optionally prints, and ends the activity. fondDeCaisse is the float
     * amount chosen in askFondDeCaisse when closing, or the counted cash when opening.
     */
    private void validateControle(LMBCaisseControle controle, BigDecimal fondDeCaisse, String commentaire) {
        controle.setData("commentaire", commentaire);

        // This id replaces the '-1' in id_caisse_controle on each gathered movement. The next
        // initCaisseCtrl query filters on '-1', so it no longer picks those movements up.
        long id = LMBQueryExecutor.saveInActiveDatabase(controle);

        //Remplir la liste de mouvements de caisse du controle, et mettre à jour l'id_controle des mouvements
        JSONArray lst_caisse_move = new JSONArrayParcelable();

        // The four loops treat the cash, card, cheque and gift cheque lists the same way: link,
        // update and record the key. Movements whose mode matched none of these lists were never
        // gathered, so they stay unlinked.
        int size = lastEspeceMouvs.size();
        for (int i = 0; i < size; i++) {
            LMBCaisseMouvement mouv = lastEspeceMouvs.get(i);
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv, false);
            lst_caisse_move.put(mouv.getKeyValue());
        }

        size = lastCbMouvs.size();
        for (int i = 0; i < size; i++) {
            LMBCaisseMouvement mouv = lastCbMouvs.get(i);
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv, false);
            lst_caisse_move.put(mouv.getKeyValue());
        }

        size = lastCheqMouvs.size();
        for (int i = 0; i < size; i++) {
            LMBCaisseMouvement mouv = lastCheqMouvs.get(i);
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv, false);
            lst_caisse_move.put(mouv.getKeyValue());
        }

        size = lastGiftCheqMouvs.size();
        for (int i = 0; i < size; i++) {
            LMBCaisseMouvement mouv = lastGiftCheqMouvs.get(i);
            mouv.setData("id_caisse_controle", id);
            LMBQueryExecutor.updateInActiveDatabase(mouv, false);
            lst_caisse_move.put(mouv.getKeyValue());
        }

        //Enregistrer la liste des mouvements dans le controle
        controle.setData("lst_caisse_move", lst_caisse_move.toString());

        //Creer le mouvement de fond de caisse
        LMBCaisseMouvement mouvement = new LMBCaisseMouvement();

        // One formatter serves both movement dates and the state date written further down.
        SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
        mouvement.setData("date_move", formatter.format(Calendar.getInstance().getTime()));
        mouvement.setData("date_traitement", formatter.format(Calendar.getInstance().getTime()));

        // The float movement belongs to the current register and uses its currency, both read from
        // the stored configuration.
        mouvement.setData("id_caisse", new MappingManager().
                getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));

        // -1 leaves the float movement unlinked, which matches the filter in initCaisseCtrl. The
        // next control on this register therefore finds it among its pending movements, provided
        // its processing date is not before that control's date.
        mouvement.setData("id_caisse_controle", -1);
        mouvement.setData("id_devise",
                new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID));

        // The float is not tied to any sale document, so the document id is -1 and the type is
        // empty.
        mouvement.setData("id_doc", -1);
        mouvement.setData("type_doc", "");

        // Mode 1 is one of the modes that initCaisseCtrl sorts into the cash list.
        mouvement.setData("id_reglement_mode", 1);

        mouvement.setData("infos_supp", "{}");
        // Rounded to two decimals half-up before being stored as plain text; for example 12.345
        // becomes "12.35".
        mouvement.setData("montant", fondDeCaisse.setScale(2, RoundingMode.HALF_UP).toPlainString());

        LMBQueryExecutor.saveInActiveDatabase(mouvement);

        // Sync events are queued only for an LMBProfile. When closing, the float movement is
        // embedded in the control under fond_de_caisse, and only the control event is queued. When
        // opening, the control and the float movement are queued as two separate events.
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if (profile instanceof LMBProfile) {
            if (isCaisseOpened) {
                controle.setData("fond_de_caisse", new JSONObjectParcelable(mouvement.getParams()));
            }
            LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, controle);
            MetaFront.queueSaveOperation(event);
        }
        if(profile instanceof LMBProfile && !isCaisseOpened) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, mouvement);
            MetaFront.queueSaveOperation(event);
        }

        //Set les configs
        MappingManager manager = new MappingManager();
        // Closing writes "-1" and opening writes "1". initContent treats "1" as open and any other
        // value as closed, so the next visit to this screen offers the opposite action.
        manager.setVariableValue(RoverCashConfig.Variables.CAISSE_STATE, isCaisseOpened ? "-1" : "1");
        manager.setVariableValue(RoverCashConfig.Variables.CAISSE_STATE_DATE, formatter.format(
                Calendar.getInstance().getTime()));

        String message;
        if (isCaisseOpened) {
            message = CommonsCore.getResourceString(R.string.caisse_control_now_closed);
        } else {
            message = CommonsCore.getResourceString(R.string.caisse_control_now_open);
        }
        // The confirmation is posted before printing starts, so it appears even when no printer is
        // configured.
        RoverCashMessageService.getInstance().postInfo(message);
        //Si l'utilisateur souhaitait imprimer le rapport de caisse, lancer l'impression
        if (printCtrl.isChecked()) {
            // The ticket is built from the control as saved above, with its comment, movement list
            // and, when closing, its float.
            LMBPrinterQueue ticketPrinter = new LMBPrinterQueue();
            ticketPrinter.queueTicket(controle);
            AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
            // Without an active printer device, only an information message is posted; the control
            // and movements are already saved.
            if (printer != null) {
                printer.print(this, ticketPrinter, new SimplePrinterCallback());
            } else {
                RoverCashMessageService.getInstance().postInfo(
                        CommonsCore.getResourceString(R.string.no_printer_added));
            }
        }

        // The activity ends whether or not printing was requested or possible.
        finish();
    }

    /**
     * Builds the counted cash detail as fifteen entries in denomination order, from 500 down to
     * 0.01. Each entry uses mode 1 and puts the raw text of the count field in qte, which may be
     * an empty string. A single movement object is reused, so each entry relies on toJSONDetail
     * being produced from the values set just before it.
     */
    private JSONArray getDetailControle() {
        JSONArray array = new JSONArrayParcelable();
        LMBCaisseMouvement mouv = new LMBCaisseMouvement();
        mouv.setData("id_reglement_mode", 1);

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


    /*
     *                      **** INTERFACE ****
     */


    private TextWatcher caisseCtrlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            calculateCtrlAmounts();
        }
    };

    private BigDecimal caisseCtrlTot = BigDecimal.ZERO;

    /**
     * Wires the count fields, sets the texts for opening or closing, loads the last control and
     * its pending movements, and applies the seller's rights. The movement lists are reset before
     * initCaisseCtrl fills them, so running this again does not duplicate entries.
     */
    private void initContent(View caisseView) {
        caisseCtrlTot = BigDecimal.ZERO;
        // The watchers are attached before any text is set on these fields in the shown code, so
        // the add-button increments also go through calculateCtrlAmounts.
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

        // Each field gets a one-element filter array holding the shared bounded filter.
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


        // The stored register state decides the mode: "1" means open, so this control will close
        // the register; anything else opens it.
        String caisse_state = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        if ("1".matches(caisse_state)) { //Cas de fermeture
            isCaisseOpened = true;
            printCtrl.setText(CommonsCore.getResourceString(R.string.caisse_print_rapport_close));
            validateCtrl.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_close));
        } else { //Cas d'ouverture
            isCaisseOpened = false;
            // Opening counts cash only, so the card, cheque and gift cheque rows are hidden.
            ctrlCb.setVisibility(View.GONE);
            ctrlCheq.setVisibility(View.GONE);
            ctrlGiftCheq.setVisibility(View.GONE);
            printCtrl.setText(CommonsCore.getResourceString(R.string.caisse_print_rapport_open));
            validateCtrl.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_open));
        }
        lastEspeceMouvs = new ArrayList<>(0);
        lastCbMouvs = new ArrayList<>(0);
        lastCheqMouvs = new ArrayList<>(0);
        lastGiftCheqMouvs = new ArrayList<>(0);
        // Orders controls by descending id so that element 0 is the most recent one.
        LMBSimpleSelect select = new LMBSimpleSelect(LMBCaisseControle.class);
        select.setOrderByClause("id_caisse_controle DESC");
        List<LMBCaisseControle> controles = UIFront.getListOf(select);
        // With no control stored yet, an opening control dated now is created for the current
        // register and saved. A save failure is only printed, and the unsaved object is still used
        // as lastCtrl.
        if (controles.isEmpty()) {
            long idCaisse = new MappingManager().
                    getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID).longValue();

            lastCtrl = new LMBCaisseControle();
            lastCtrl.setData("type_controle", "ouverture");
            lastCtrl.setData("id_caisse", idCaisse);
            lastCtrl.setData("date", LMBDateFormatters.getFormatterForRequest()
                    .format(Calendar.getInstance().getTime()));
            try {
                ModelSaver.save(lastCtrl);
            } catch (LMBSavingException e) {
                e.printStackTrace();
            }
        } else {
            lastCtrl = controles.get(0);
        }
        // Uses the last control's date as the lower bound for gathering pending movements.
        initCaisseCtrl(lastCtrl);
        // Compares the last control's type with the stored state and only logs a warning on
        // mismatch; nothing is corrected, and the stored state still decides the mode.
        String type = lastCtrl.getDataAsString("type_controle");
        if (type.matches("fermeture")) {
            if (isCaisseOpened) {
                LMBLog.w(TAG, "initContent : last control was fermeture, but isCaisseOpened is true");
            }
        } else {
            if (!isCaisseOpened) {
                LMBLog.w(TAG, "initContent : last control was ouverture, but isCaisseOpened is false");
            }
        }

        // With no current seller, the button keeps its visibility from the layout and the add
        // buttons get no listeners.
        LMVendeur vendeur = ListVendeursHolder.getInstance().getCurrent();
        if (vendeur != null) {
            if (!vendeur.canAdminCaisseGestion()) {
                View b = caisseView.findViewById(R.id.caisse_ctrl_button);
                b.setVisibility(View.GONE);
            } else {
                View b = caisseView.findViewById(R.id.caisse_ctrl_button);
                b.setVisibility(View.VISIBLE);
            }
            initMoneyListennerList();
        }
    }

    /**
     * Each add button reads its count, treats a blank count as 0 and writes back one more. For
     * example, "4" becomes "5" and an empty field becomes "1". The new text fires the shared
     * watcher, so the totals follow.
     */
    private void initMoneyListennerList() {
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

        for (int i = 0; i < addMoneyListener.size(); i++) {
            // A final copy of the index is needed for the anonymous listener to capture it; the
            // pair is looked up again on each click.
            final int finalI = i;
            addMoneyListener.get(i).first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = addMoneyListener.get(finalI).second.getText().toString();
                    int nb;
                    if (!StringUtils.isBlank(text) && text != "") {
                        nb = Integer.parseInt(text);
                    } else {
                        nb = 0;
                    }
                    addMoneyListener.get(finalI).second.setText(String.valueOf(nb + 1));
                }
            });
        }

    }

    /**
     * The pending movements grouped by payment mode. initCaisseCtrl fills them, controle reads
     * them for the detail arrays, and validateControle links them to the saved control.
     */
    private List<LMBCaisseMouvement> lastEspeceMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastCbMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastCheqMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastGiftCheqMouvs = new ArrayList<>(0);

    /**
     * Gathers movements with id_caisse_controle '-1' whose processing date is on or after the
     * control's date. The SQL takes characters 1-4, 6-7 and 9-10 of date_traitement, so a value
     * that starts YYYY-MM-DD becomes YYYYMMDD, and compares it as text with the yyyyMMdd key. It
     * then sorts the movements into the four lists and shows each group's total.
     */
    private void initCaisseCtrl(LMBCaisseControle caisseCtrl) {
        String select;
        BigDecimal lastEspecesMouvsTot = BigDecimal.ZERO;
        BigDecimal lastCbMouvsTot = BigDecimal.ZERO;
        BigDecimal lastCheqMouvsTot = BigDecimal.ZERO;
        BigDecimal lastGiftCheqMouvsTot = BigDecimal.ZERO;

        List<HashMap<String, Object>> lastMouvs = new ArrayList<>(0);

        if (caisseCtrl != null) {
            try {
                // If the stored date cannot be parsed, the error is logged, lastMouvs stays empty,
                // and the amount labels keep their layout text.
                Date lastCtrlDate = LMBDateFormatters.getFormatterForRequest()
                        .parse(caisseCtrl.getDataAsString("date"));
                select = "select * from caisse_mouvements" +
                        " where substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2)" +
                        " >= '" + formatter_yyyyMMdd.format(lastCtrlDate) + "'" +
                        " and id_caisse_controle='-1'";
                lastMouvs = LMBQueryExecutor.rawSelect(select);
            } catch (ParseException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        } else {
            // With no control, the year is set to 1970 so the date bound lets through every
            // unlinked movement.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, 1970);
            Date lastCtrlDate = cal.getTime();
            select = "select * from caisse_mouvements" +
                    " where substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2)" +
                    " >= '" + formatter_yyyyMMdd.format(lastCtrlDate) + "'" +
                    " and id_caisse_controle='-1'";
            lastMouvs = LMBQueryExecutor.rawSelect(select);
        }
        // With no pending movements, none of the amount or count labels are updated.
        if (!lastMouvs.isEmpty()) {
            for (HashMap<String, Object> map : lastMouvs) {
                LMBCaisseMouvement caisseMouv = new LMBCaisseMouvement(map);
                // qte is set to 1 so each movement counts once in the detail arrays built by
                // controle.
                caisseMouv.setData("qte", 1);

                // Tri des mouvements par mode de règlement
                if (caisseMouv.getDataAsInt("id_reglement_mode") == 1
                        || caisseMouv.getDataAsInt("id_reglement_mode") == 7) { //ESPECES
                    lastEspeceMouvs.add(caisseMouv);
                    lastEspecesMouvsTot = lastEspecesMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 2) { //CB
                    lastCbMouvs.add(caisseMouv);
                    lastCbMouvsTot = lastCbMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 8) {
                    lastCbMouvs.add(caisseMouv);
                    lastCbMouvsTot = lastCbMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 3) { //Cheque
                    lastCheqMouvs.add(caisseMouv);
                    lastCheqMouvsTot = lastCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 9) {
                    lastCheqMouvs.add(caisseMouv);
                    lastCheqMouvsTot = lastCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 5) { //Cheque cadeau
                    lastGiftCheqMouvs.add(caisseMouv);
                    lastGiftCheqMouvsTot = lastGiftCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 11) {
                    lastGiftCheqMouvs.add(caisseMouv);
                    lastGiftCheqMouvsTot = lastGiftCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                }
            }

            // Only the cash row shows an amount without a count; the other three labels append the
            // number of movements, for example " (3)".
            ctrlEspeceMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lastEspecesMouvsTot));

            ctrlCbMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lastCbMouvsTot));
            ctrlCbLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_cb)
                    + " (" + lastCbMouvs.size() + ")");

            ctrlCheqMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lastCheqMouvsTot));
            ctrlCheqLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_cheq)
                    + " (" + lastCheqMouvs.size() + ")");

            ctrlGiftCheqMontant.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lastGiftCheqMouvsTot));
            ctrlGiftCheqLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_gift_cheq)
                    + " (" + lastGiftCheqMouvs.size() + ")");

        }
    }

    /**
     * For each denomination, a blank count is read as 0, multiplied by the face value as a float,
     * and shown rounded to two decimals half-up with the currency text. For example, a count of 3
     * for 0.2f gives "0.60". Text that is not an integer makes parseInt throw. Html.fromHtml lets
     * the currency resource contain markup or entities.
     */
    private void calculateCtrlAmounts() {
        Integer nb500 = Integer.parseInt(StringUtils.isBlank(ctrlEdit500.getText().toString()) ?
                "0" : ctrlEdit500.getText().toString());

        float tot500 = nb500 * 500f;
        ctrlTot500.setText(Html.fromHtml(new BigDecimal(tot500).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb200 = Integer.parseInt(StringUtils.isBlank(ctrlEdit200.getText().toString()) ?
                "0" : ctrlEdit200.getText().toString());

        float tot200 = nb200 * 200f;
        ctrlTot200.setText(Html.fromHtml(new BigDecimal(tot200).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb100 = Integer.parseInt(StringUtils.isBlank(ctrlEdit100.getText().toString()) ?
                "0" : ctrlEdit100.getText().toString());

        float tot100 = nb100 * 100f;
        ctrlTot100.setText(Html.fromHtml(new BigDecimal(tot100).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb50 = Integer.parseInt(StringUtils.isBlank(ctrlEdit50.getText().toString()) ?
                "0" : ctrlEdit50.getText().toString());

        float tot50 = nb50 * 50f;
        ctrlTot50.setText(Html.fromHtml(new BigDecimal(tot50).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb20 = Integer.parseInt(StringUtils.isBlank(ctrlEdit20.getText().toString()) ?
                "0" : ctrlEdit20.getText().toString());

        float tot20 = nb20 * 20f;
        ctrlTot20.setText(Html.fromHtml(new BigDecimal(tot20).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb10 = Integer.parseInt(StringUtils.isBlank(ctrlEdit10.getText().toString()) ?
                "0" : ctrlEdit10.getText().toString());

        float tot10 = nb10 * 10f;
        ctrlTot10.setText(Html.fromHtml(new BigDecimal(tot10).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb5 = Integer.parseInt(StringUtils.isBlank(ctrlEdit5.getText().toString()) ?
                "0" : ctrlEdit5.getText().toString());

        float tot5 = nb5 * 5f;
        ctrlTot5.setText(Html.fromHtml(new BigDecimal(tot5).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb2 = Integer.parseInt(StringUtils.isBlank(ctrlEdit2.getText().toString()) ?
                "0" : ctrlEdit2.getText().toString());

        float tot2 = nb2 * 2f;
        ctrlTot2.setText(Html.fromHtml(new BigDecimal(tot2).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb1 = Integer.parseInt(StringUtils.isBlank(ctrlEdit1.getText().toString()) ?
                "0" : ctrlEdit1.getText().toString());

        float tot1 = nb1 * 1f;
        ctrlTot1.setText(Html.fromHtml(new BigDecimal(tot1).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb05 = Integer.parseInt(StringUtils.isBlank(ctrlEdit05.getText().toString()) ?
                "0" : ctrlEdit05.getText().toString());

        float tot05 = nb05 * 0.5f;
        ctrlTot05.setText(Html.fromHtml(new BigDecimal(tot05).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb02 = Integer.parseInt(StringUtils.isBlank(ctrlEdit02.getText().toString()) ?
                "0" : ctrlEdit02.getText().toString());

        float tot02 = nb02 * 0.2f;
        ctrlTot02.setText(Html.fromHtml(new BigDecimal(tot02).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb01 = Integer.parseInt(StringUtils.isBlank(ctrlEdit01.getText().toString()) ?
                "0" : ctrlEdit01.getText().toString());

        float tot01 = nb01 * 0.1f;
        ctrlTot01.setText(Html.fromHtml(new BigDecimal(tot01).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb005 = Integer.parseInt(StringUtils.isBlank(ctrlEdit005.getText().toString()) ?
                "0" : ctrlEdit005.getText().toString());

        float tot005 = nb005 * 0.05f;
        ctrlTot005.setText(Html.fromHtml(new BigDecimal(tot005).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb002 = Integer.parseInt(StringUtils.isBlank(ctrlEdit002.getText().toString()) ?
                "0" : ctrlEdit002.getText().toString());

        float tot002 = nb002 * 0.02f;
        ctrlTot002.setText(Html.fromHtml(new BigDecimal(tot002).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));


        Integer nb001 = Integer.parseInt(StringUtils.isBlank(ctrlEdit001.getText().toString()) ?
                "0" : ctrlEdit001.getText().toString());

        float tot001 = nb001 * 0.01f;
        ctrlTot001.setText(Html.fromHtml(new BigDecimal(tot001).setScale(2,
                RoundingMode.HALF_UP).toPlainString() + " "
                + CommonsCore.getResourceString(R.string.devise)));

        // The grand total adds the unrounded float line totals; for example, two 500 notes and
        // three 0.2 coins give about 1000.6.
        float tot = tot500 + tot200 + tot100 + tot50 + tot20 + tot10 + tot5
                + tot2 + tot1 + tot05 + tot02 + tot01 + tot005 + tot002 + tot001;

        // The grand total is passed to the shared price formatter without rounding here.
        ctrlTot.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(new BigDecimal(tot)));

    }

    @OnClick(R.id.caisse_ctrl_button)
    public void controle() {
        LMBCaisseControle controle = new LMBCaisseControle();
        controle.setData("id_caisse", new MappingManager()
                .getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));
        controle.setData("date", LMBDateFormatters.getFormatterForRequest()
                .format(Calendar.getInstance().getTime()));
        controle.setData("id_vendeur", ListVendeursHolder.getInstance().getCurrentId());

        if (isCaisseOpened) {
            controle.setData("type_controle", "fermeture");
        } else {
            controle.setData("type_controle", "ouverture");
        }
        // Opening with a last control uses only the first cash movement as the theoretical detail,
        // if one exists; with no cash movement, detail_theorique is not set at all. Opening with
        // no last control uses an empty array. Closing lists every gathered movement of all four
        // groups.
        if (!isCaisseOpened && lastCtrl != null) {
            if (!lastEspeceMouvs.isEmpty()) {
                controle.setData("detail_theorique", "[" +
                        lastEspeceMouvs.get(0).toJSONDetail() + "]");
            }
        } else if (!isCaisseOpened) {
            controle.setData("detail_theorique", "[]");
        } else {
            JSONArray array = new JSONArrayParcelable();
            for (LMBCaisseMouvement especeMouv : lastEspeceMouvs) {
                array.put(especeMouv.toJSONDetail());
            }
            for (LMBCaisseMouvement cbMouv : lastCbMouvs) {
                array.put(cbMouv.toJSONDetail());
            }
            for (LMBCaisseMouvement cheqMouv : lastCheqMouvs) {
                array.put(cheqMouv.toJSONDetail());
            }
            for (LMBCaisseMouvement giftCheqMouv : lastGiftCheqMouvs) {
                array.put(giftCheqMouv.toJSONDetail());
            }
            controle.setData("detail_theorique",
                    array.toString());
        }
        // Opening stores only the counted denominations, as a JSONArray. Closing appends the card,
        // cheque and gift cheque movements to the counted cash, so those groups count in the
        // controlled sum exactly as recorded, and stores the array as a string.
        if (!isCaisseOpened) {
            controle.setData("detail_controle",
                    getDetailControle());
        } else {
            JSONArray array = getDetailControle();
            for (LMBCaisseMouvement cbMouv : lastCbMouvs) {
                array.put(cbMouv.toJSONDetail());
            }
            for (LMBCaisseMouvement cheqMouv : lastCheqMouvs) {
                array.put(cheqMouv.toJSONDetail());
            }
            for (LMBCaisseMouvement giftCheqMouv : lastGiftCheqMouvs) {
                array.put(giftCheqMouv.toJSONDetail());
            }
            controle.setData("detail_controle",
                    array.toString());

        }

        // Both sums are computed by LMBCaisseControle from the two detail fields set just above.
        BigDecimal theoricSum = controle.getTheoricSum();
        BigDecimal controledSum = controle.getControledSum();

        BigDecimal error;
        // The gap is the counted sum minus the theoretical sum, rounded to two decimals; for
        // example, 148.50 counted against 150.00 gives -1.50. It is forced to zero only when
        // opening with no last control.
        if (isCaisseOpened || lastCtrl != null) {
            error = controledSum.subtract(theoricSum).setScale(2, RoundingMode.HALF_UP);
        } else {
            error = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        }
        controle.setData("montant_erreur", error.toPlainString());

        // Placeholder that validateControle later overwrites with the entered comment or an empty
        // string.
        controle.setData("commentaire", "");
        // The counted cash alone, without the card or cheque entries. It is the upper limit for
        // the float when closing and the float itself when opening.
        final BigDecimal countedSum = LMBCaisseControle.getSumOf(getDetailControle().toString());
        // A non-zero gap shows the amount and offers a recount. Answering yes does nothing, which
        // leaves the screen open for corrections. Answering no continues down the same path as
        // when there is no gap.
        if (error.compareTo(BigDecimal.ZERO) != 0 && lastCtrl != null) {
            YesNoPopup popup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.erreur_caisse_comptage)
                    + " : " + LMBPriceDisplay.getDisplayablePriceWithDevise(error));
            popup.setYesButtonText(CommonsCore.getResourceString(R.string.count_again));
            popup.setNoButtonText(CommonsCore.getResourceString(R.string.go_on));
            popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
                @Override
                public void onPopupValidated(boolean yes) {
                    if (yes) {

                    } else {
                        if (isCaisseOpened) {
                            askFondDeCaisse(controle, countedSum);
                        } else {
                            askComment(controle, countedSum);
                        }
                    }
                }
            });
            popup.show();
        } else {
            // No gap, or no last control: continue directly, to the float prompt when closing or
            // to the comment when opening.
            if (isCaisseOpened) {
                askFondDeCaisse(controle, countedSum);
            } else {
                askComment(controle, countedSum);
            }
        }
    }

    /**
     * Prefills the popup with the counted cash. An amount above it shows an error and the same
     * popup again. For example, with 300.00 counted, 350.00 is refused and 100.00 is accepted. An
     * accepted amount becomes the float passed on through askComment to validateControle.
     */
    private void askFondDeCaisse(final LMBCaisseControle controle, final BigDecimal countedSum) {
        final ReglementAmountPopup popup = new ReglementAmountPopup(this,
                CommonsCore.getResourceString(R.string.header_fond_de_caisse), countedSum);
        popup.setOnValidateListener(new ReglementAmountPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(BigDecimal amount) {
                if (amount.compareTo(countedSum) > 0) {
                    MessagePopup popupError = new MessagePopup(Caisse.this,
                            CommonsCore.getResourceString(R.string.fdc_higher_than_counted_sum),
                            CommonsCore.getResourceString(R.string.cancel));
                    popupError.show();
                    popup.show(layout);
                } else {
                    askComment(controle, amount);
                }
            }
        });

        popup.show(layout);
    }


    /**
     * Leaves without saving anything, using the fade transition instead of the default one.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
    }


    /**
     * Tells the base activity that Accueil is the screen to return to.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return Accueil.class;
    }
}
