/*
 * Shared base for payment lines that holds the amount, the id_caisse_move and a map of extras, and
 * builds the common JSON detail that each subclass extends. The static helpers work in the other
 * direction: refModeToPayMeth picks the subclass from a reglement reference, and fromJSON then
 * fills it with the amount, id_caisse_move and infos_supp read from server JSON.
 * idModeToPayMethName turns a numeric reglement mode into a display label. The document lifecycle
 * hooks and writeToParcel are empty here and left to subclasses.
 */
package fr.zalritia.datas.model.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.core.factory.FactoryUtils;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LMBPayMethAbs implements LMBPayMeth {

    //Clé pointant vers les données du détail de reglement (LMBPayMethAbs)
    public static final String REF_REGLEMENT_MODE = "ref_reglement_mode";
    public static final String AMOUNT = "montant";
    public static final String ID_DEVISE = "id_devise";
    public static final String CONVERSION_SCALE = "taux_conversion";
    public static final String ID_CAISSE_MOVE = "id_caisse_move";
    public static final long ID_CAISSE_MOUV_LMB = -16;


    public static final Creator<LMBPayMethAbs> CREATOR = new Creator<LMBPayMethAbs>() {
        @Override
        public LMBPayMethAbs createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public LMBPayMethAbs[] newArray(int size) {
            return new LMBPayMethAbs[size];
        }
    };

    /**
     * -1 means no cash movement is known; fromJSON uses the same -1 as its default when the JSON
     * has no id_caisse_move.
     */
    private long id_caisse_move = -1;

    private BigDecimal amount;
    private HashMap<String, Object> extras;

    /**
     * Convertit ce paiement en JSON (détail) compréhensible par le serveur
     * @return un {@link JSONObject}
     */
    @Override
    public JSONObject toJSONDetail()  {

        JSONObject json = new JSONObjectParcelable();

        try {
            json.put(REF_REGLEMENT_MODE, getRefPayMeth());

            // getAmount() has already rounded with CEILING, so HALF_UP at the same scale changes
            // nothing: a stored 12.341 becomes 12.35 and is sent as the string "12.35".
            json.put(AMOUNT, getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
            json.put(ID_DEVISE, 1);//On utilise la devise par défaut
            json.put(CONVERSION_SCALE, 1);
            json.put(ID_CAISSE_MOVE, id_caisse_move);
        } catch (JSONException e) {
            LMBLog.exception("JSONException", e.getMessage(), e);
        }
        return json;
    }

    public long getIdCaisseMove() {
        return id_caisse_move;
    }

    public void setIdCaisseMove(long id_caisse_move) {
        this.id_caisse_move = id_caisse_move;
    }

    protected LMBPayMethAbs() {

    }

    private LMBPayMethAbs(Parcel in) {

    }

    public LMBPayMethAbs(BigDecimal amount) {
        this.amount = amount;
        this.extras = new HashMap<>(0);
    }

    public LMBPayMethAbs(BigDecimal amount, HashMap<String, Object> extras) {
        this.amount = amount;
        // The given map is stored as is, not copied, so later changes made by the caller show up
        // in toJSONDetail and in the parcel.
        this.extras = extras;
    }


    @Override
    public void setExtras(HashMap<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    public HashMap<String, Object> getExtras() {
        return extras;
    }

    @Override
    public BigDecimal getAmount() {
        // Every read rounds toward positive infinity at two decimals, so 10.001 reads as 10.01 but
        // -10.001 reads as -10.00; the stored value keeps its full precision until setAmount or a
        // parcel round trip replaces it.
        return amount.setScale(2, RoundingMode.CEILING);
    }

    @Override
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    abstract public String getPayMethName(Context context);

    @Override
    public void onPayMethAddedTo(LMDocument payedDoc) {

    }

    @Override
    public void onPayMethRemovedFrom(LMDocument payedDoc) {

    }

    @Override
    public void onDocumentHandled(LMDocument payedDoc) {

    }

    @Override
    public void onDocumentValidated(LMDocument payedDoc) {

    }

    @Override
    public void onDocumentCancelled(LMDocument payedDoc) {

    }

    /**
     * Builds a throwaway instance whose amount sign makes getPayMethName pick the right label.
     * Cash and card use 1 for the in mode and -1 for the out mode because their names depend on
     * the sign, while the other classes ignore the sign and get zero. An id with no matching case
     * returns the empty string.
     */
    public static String idModeToPayMethName(Context context, int idReglementMode) {
        String result = "";
        switch (idReglementMode) {
            case LMEspeces.ID_MODE_IN:
                result = new LMEspeces(new BigDecimal(1)).getPayMethName(context);
                break;
            case LMCard.ID_MODE_IN:
                result = new LMCard(new BigDecimal(1)).getPayMethName(context);
                break;
            case LMCheq.ID_MODE_IN:
            case LMCheq.ID_MODE_OUT:
                result = new LMCheq(BigDecimal.ZERO).getPayMethName(context);
                break;
            case LMAvoir.ID_MODE_IN:
            case LMAvoir.ID_MODE_OUT:
                result = new LMAvoir(BigDecimal.ZERO).getPayMethName(context);
                break;
            // Modes 5 and 11 map to LMGiftCheq, 6 and 12 to LMFidelity, and 13 to LMRefund.
            case 5:
            case 11:
                result = new LMGiftCheq(BigDecimal.ZERO).getPayMethName(context);
                break;
            case 6:
            case 12:
                result = new LMFidelity(BigDecimal.ZERO).getPayMethName(context);
                break;
            case LMEspeces.ID_MODE_OUT:
                result = new LMEspeces(new BigDecimal(-1)).getPayMethName(context);
                break;
            case LMCard.ID_MODE_OUT:
                result = new LMCard(new BigDecimal(-1)).getPayMethName(context);
                break;
            case 13:
                result = new LMRefund(BigDecimal.ZERO).getPayMethName(context);
                break;
        }
        return result;
    }

    public static LMBPayMethAbs refModeToPayMeth(String refReglement) {
        LMBPayMethAbs result;
        // String.matches applies refReglement as a pattern to the constant, so an exact reference
        // such as "E_CB" selects its class; a reference that matches none of the pairs, including
        // the empty string sent by LMClientAcc, falls back to LMClientAcc.
        if (LMEspeces.E_ESP.matches(refReglement) || LMEspeces.S_ESP.matches(refReglement)) {
            result = new LMEspeces(BigDecimal.ZERO);
        } else if (LMCard.E_CB.matches(refReglement) || LMCard.S_CB.matches(refReglement)) {
            // Unlike LMCard(BigDecimal), this constructor leaves the extras empty, so a card read
            // by fromJSON without infos_supp has no tpe_type and is neither removable nor editable
            // from the UI.
            result = new LMCard(BigDecimal.ZERO, new HashMap<String, Object>(0));
        } else if(LMCheq.E_CHE.matches(refReglement) || LMCheq.S_CHE.matches(refReglement)){
            result = new LMCheq(BigDecimal.ZERO);
        } else if("E_CHC".matches(refReglement) || "S_CHC".matches(refReglement)){
            result = new LMGiftCheq(BigDecimal.ZERO);
        } else if(LMAvoir.E_AVC.matches(refReglement) || LMAvoir.S_AVC.matches(refReglement)){
            result = new LMAvoir(BigDecimal.ZERO);
        } else if("E_PFI".matches(refReglement) || "S_PFI".matches(refReglement)){
            result = new LMFidelity(BigDecimal.ZERO);
        } else{
            result = new LMClientAcc(BigDecimal.ZERO);
        }
        return result;
    }

    @Override
    public boolean isRemovableFromPayments() {
        return true;
    }

    @Override
    public void actionIfNotRemovable(Activity context) {}

    @Override
    public boolean isEditableFromUI() {
        return true;
    }

    public static LMBPayMethAbs fromJSON(JSONObject jsonObject) throws JSONException {
        return fromJSON(jsonObject, -1L);
    }

    public static LMBPayMethAbs fromJSON(JSONObject jsonObject, long id_move_caisse_defaut) throws JSONException {
        // getString throws when ref_reglement_mode or montant is missing, so both keys are
        // required; the instance is created with zero and only then given the parsed amount.
        String ref = jsonObject.getString(REF_REGLEMENT_MODE);
        LMBPayMethAbs payMeth = refModeToPayMeth(ref);
        BigDecimal montant = new BigDecimal(jsonObject.getString(AMOUNT));
        long idCaisseMove;
        // A missing or non-numeric id_caisse_move falls back to the given default instead of
        // failing.
        try{
            idCaisseMove = jsonObject.getLong(ID_CAISSE_MOVE);
        }catch(JSONException e){
            idCaisseMove = id_move_caisse_defaut;
        }
        payMeth.setAmount(montant);
        payMeth.setIdCaisseMove(idCaisseMove);

        // When infos_supp is absent, the extras set by the constructor are kept, for example an
        // empty map for a card.
        try{
            JSONObject infoJSON = jsonObject.getJSONObject("infos_supp");
            HashMap<String, Object> extras = FactoryUtils.jsonToMap(infoJSON);
            payMeth.setExtras(extras);
        }catch(JSONException e){
            LMBLog.d("LMBPayMethAbs", "No info_supp for reglement "+jsonObject);
        }


        return payMeth;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
