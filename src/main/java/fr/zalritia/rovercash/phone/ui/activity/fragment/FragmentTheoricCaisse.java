/*
 * Shows the register's open or closed state and, for the most recent cash control, the totals of
 * movements recorded since that control's day that have no control attached. onCreateView binds
 * the views and reads the latest row of caisse_controles. If one exists, it goes to
 * initCaisseCtrl, which queries matching movements, sorts them into four lists by
 * id_reglement_mode and writes each total with two decimals and the currency text. When there is
 * no control or no matching movement, the amount views keep their layout content.
 */
package fr.zalritia.rovercash.phone.ui.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBCaisseMouvement;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FragmentTheoricCaisse extends Fragment {

    private TextView caisseState;

    private View ctrlEspece;
    private TextView ctrlEspeceLabel;
    private TextView ctrlEspeceMontant;

    private View ctrlCb;
    private TextView ctrlCbLabel;
    private TextView ctrlCbMontant;

    private View ctrlCheq;
    private TextView ctrlCheqLabel;
    private TextView ctrlCheqMontant;

    View ctrlGiftCheq;
    TextView ctrlGiftCheqLabel;
    TextView ctrlGiftCheqMontant;

    /**
     * Formats the control's timestamp as yyyyMMdd so it can be compared as text with the day part
     * of date_traitement.
     */
    private static final SimpleDateFormat formatter_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.FRANCE);

    /**
     * Movements grouped by payment mode for the last control; they start empty and initCaisseCtrl
     * adds to them.
     */
    private List<LMBCaisseMouvement> lastEspeceMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastCbMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastCheqMouvs = new ArrayList<>(0);
    private List<LMBCaisseMouvement> lastGiftCheqMouvs = new ArrayList<>(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.p_lmb_fragment_theoric_caisse, container, false);

        initContent(layout);

        // Ordering uses only the day part of date, and limit 1 keeps a single row; with no row,
        // initCaisseCtrl is not called and no totals are filled.
        List<HashMap<String, Object>> lastCtrl = LMBQueryExecutor.rawSelect("select * from caisse_controles order by date(date) desc limit 1");
        if(!lastCtrl.isEmpty()) {
            LMBCaisseControle lastCaisseControle = new LMBCaisseControle(lastCtrl.get(0));
            initCaisseCtrl(lastCaisseControle);
        }

        return layout;
    }

    private void initContent(LinearLayout layout) {
        caisseState = (TextView) layout.findViewById(R.id.caisse_state);

        // The stored state is used as a regular expression matched against the text "1": a value
        // of "1" shows the opened label, and a value such as "0" shows the closed one.
        String caisseState = (new MappingManager()).getVariableValue(RoverCashConfig.Variables.CAISSE_STATE);
        String caisseStateTxt = CommonsCore.getResourceString(R.string.menu_caisse)+ " : ";
        if("1".matches(caisseState)){
            this.caisseState.setText(caisseStateTxt + CommonsCore.getResourceString(R.string.config_block_caisse_opened));
        }else{
            this.caisseState.setText(caisseStateTxt + CommonsCore.getResourceString(R.string.config_block_caisse_closed));
        }

        ctrlEspece = layout.findViewById(R.id.ctrl_espece);
        ctrlEspeceLabel = (TextView) layout.findViewById(R.id.ctrl_espece_label);
        ctrlEspeceMontant = (TextView) layout.findViewById(R.id.ctrl_espece_montant);

        ctrlCb = layout.findViewById(R.id.ctrl_cb);
        ctrlCbMontant = (TextView) layout.findViewById(R.id.ctrl_cb_montant);
        ctrlCbLabel = (TextView) layout.findViewById(R.id.ctrl_cb_label);

        ctrlCheq = layout.findViewById(R.id.ctrl_cheq);
        ctrlCheqMontant = (TextView) layout.findViewById(R.id.ctrl_cheq_montant);
        ctrlCheqLabel = (TextView) layout.findViewById(R.id.ctrl_cheq_label);

        ctrlGiftCheq = layout.findViewById(R.id.ctrl_gift_cheq);
        ctrlGiftCheqMontant = (TextView) layout.findViewById(R.id.ctrl_gift_cheq_montant);
        ctrlGiftCheqLabel = (TextView) layout.findViewById(R.id.ctrl_gift_cheq_label);
    }

    private void initCaisseCtrl(LMBCaisseControle caisseCtrl){
        BigDecimal lastEspecesMouvsTot = BigDecimal.ZERO;
        BigDecimal lastCbMouvsTot = BigDecimal.ZERO;
        BigDecimal lastCheqMouvsTot = BigDecimal.ZERO;
        BigDecimal lastGiftCheqMouvsTot = BigDecimal.ZERO;

        List<HashMap<String, Object>> lastMouvs = new ArrayList<>(0);
        // The day of the control's timestamp becomes the lower bound, so movements dated that day
        // or later with id_caisse_controle '-1' are selected. If the timestamp does not parse, the
        // error is logged and lastMouvs stays empty.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.FRANCE);
            Date date = formatter.parse(caisseCtrl.getDataAsString("date"));
            lastMouvs = LMBQueryExecutor.rawSelect("select * from caisse_mouvements where substr(date_traitement,1,4)||substr(date_traitement,6,2)||substr(date_traitement,9,2) >= '"+ formatter_yyyyMMdd.format(date) +"' and id_caisse_controle='-1'");
        } catch (ParseException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        if(!lastMouvs.isEmpty()){
            // Each movement goes to at most one list, chosen by its id_reglement_mode; a movement
            // with any other mode adds to no total.
            for (HashMap<String, Object> map : lastMouvs) {
                LMBCaisseMouvement caisseMouv = new LMBCaisseMouvement(map);

                // Each payment type is matched by two id_reglement_mode values
                if(caisseMouv.getDataAsInt("id_reglement_mode") == 1
                        || caisseMouv.getDataAsInt("id_reglement_mode") == 7){
                    lastEspeceMouvs.add(caisseMouv);
                    lastEspecesMouvsTot = lastEspecesMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 2
                        || caisseMouv.getDataAsInt("id_reglement_mode") == 8) {
                    lastCbMouvs.add(caisseMouv);
                    lastCbMouvsTot = lastCbMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 3
                        || caisseMouv.getDataAsInt("id_reglement_mode") == 9) {
                    lastCheqMouvs.add(caisseMouv);
                    lastCheqMouvsTot = lastCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                } else if (caisseMouv.getDataAsInt("id_reglement_mode") == 5
                        || caisseMouv.getDataAsInt("id_reglement_mode") == 11) {
                    lastGiftCheqMouvs.add(caisseMouv);
                    lastGiftCheqMouvsTot = lastGiftCheqMouvsTot.add(caisseMouv.getDataAsBigDecimal("montant"));
                }
            }

            // Totals are rounded half up to two decimals before display, followed by the currency
            // string: for example, 12.345 shows as 12.35 and 10 as 10.00.
            ctrlEspeceMontant.setText(Html.fromHtml(lastEspecesMouvsTot.setScale(2, RoundingMode.HALF_UP).toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));

            ctrlCbMontant.setText(Html.fromHtml(lastCbMouvsTot.setScale(2, RoundingMode.HALF_UP).toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));
            // Labels carry the number of movements behind each total: three card movements, for
            // example, give the label text followed by "(3)".
            ctrlCbLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_cb) +" ("+lastCbMouvs.size()+")");

            ctrlCheqMontant.setText(Html.fromHtml(lastCheqMouvsTot.setScale(2, RoundingMode.HALF_UP).toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));
            ctrlCheqLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_cheq) +" ("+lastCheqMouvs.size()+")");

            ctrlGiftCheqMontant.setText(Html.fromHtml(lastGiftCheqMouvsTot.setScale(2, RoundingMode.HALF_UP).toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));
            ctrlGiftCheqLabel.setText(CommonsCore.getResourceString(R.string.caisse_ctrl_gift_cheq) +" ("+lastGiftCheqMouvs.size()+")");
        }
    }
}
