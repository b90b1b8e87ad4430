/*
 * Represents a payment made with loyalty points and keeps the document client's point balance in
 * line with it. The sign of the amount selects the incoming or outgoing reference and
 * settlement-mode id. The number of points spent is read from the extras under PTS_USED. Adding
 * the method to a document, or handling the document, deducts those points from the client's
 * solde_points_fidelite entry; removing the method or cancelling the document adds them back, and
 * validation changes nothing.
 */
package fr.zalritia.datas.model.payment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.R;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.datas.model.document.LMDocument;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  LMFidelity extends LMBPayMethAbs {

    public final static String E_PFI = "E_PFI";
    public final static String S_PFI = "S_PFI";
    public static final String INFO_SUPP = "infos_supp";
    public static final String ID_CLIENT = "id_client";
    public static final String PTS_USED = "pts_used";
    public final static int ID_MODE_IN = 6;
    public final static int ID_MODE_OUT = 12;

    /**
     * Reads fields in the exact order writeToParcel writes them: cash-move id, then amount, then
     * extras. Changing one side without the other corrupts the restored payment.
     */
    protected LMFidelity(Parcel in) {
        this.setIdCaisseMove(in.readLong());
        this.setAmount((BigDecimal) in.readSerializable());
        this.setExtras((HashMap) in.readSerializable());
    }

    public static final Parcelable.Creator<LMFidelity> CREATOR = new Parcelable.Creator<LMFidelity>() {
        @Override
        public LMFidelity createFromParcel(Parcel in) {
            return new LMFidelity(in);
        }

        @Override
        public LMFidelity[] newArray(int size) {
            return new LMFidelity[size];
        }
    };

    public LMFidelity(BigDecimal amount) {
        super(amount);
    }

    public LMFidelity(BigDecimal amount, HashMap<String, Object> paymentExtras) {
        super(amount, paymentExtras);
    }

    @Override
    public String getPayMethName(Context context) {
        return context.getResources().getString(R.string.pay_meth_fidelity);
    }

    /**
     * A strictly positive amount gives E_PFI, so 10 gives E_PFI. Zero or a negative amount gives
     * S_PFI, so 0 and -10 both give S_PFI.
     */
    @Override
    public String getRefPayMeth() {
        return getAmount().doubleValue() > 0 ? E_PFI : S_PFI;
    }

    @Override
    public int getIdReglementMode() {
        // Uses the same sign rule as the reference: 10 gives mode 6, while 0 and -10 give mode 12.
        return getAmount().doubleValue() > 0 ? LMFidelity.ID_MODE_IN : LMFidelity.ID_MODE_OUT;
    }

    @Override
    public void onDocumentHandled(LMDocument doc) {
        // Points change only when the document has a client whose key value is not -1.
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1) {
            removePtsFromClient(doc);
        }
    }

    @Override
    public void onPayMethAddedTo(LMDocument doc) {
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1) {
            removePtsFromClient(doc);
        }
    }

    @Override
    public void onPayMethRemovedFrom(LMDocument doc) {
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1) {
              /*Annulation : on doit rendre les points au client*/
            giveBackPtsToClient(doc);
        }
    }

    @Override
    public void onDocumentCancelled(LMDocument doc) {
        if (doc.getClient() != null && doc.getClient().getKeyValue() != -1) {
            /*Annulation : on doit rendre les points au client*/
            giveBackPtsToClient(doc);
        }
    }

    @Override
    public void onDocumentValidated(LMDocument doc) {
    }

    /**
     * Adds the extras under infos_supp only when there are any. If the put fails, the failure is
     * logged and the parent's detail is returned without them.
     */
    public JSONObject toJSONDetail() {
        JSONObject result = super.toJSONDetail();
        if (!getExtras().isEmpty()) {
            final JSONObjectParcelable infos_supp = new JSONObjectParcelable(getExtras());
            try {
                result.put(INFO_SUPP, infos_supp);
            } catch (JSONException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Bubble-sorts the given array in place by ascending nb_points, then returns a new array
     * holding only the entries whose nb_points is at most ptsUsed. For nb_points 50, 10, 30 and
     * ptsUsed 30, the input becomes 10, 30, 50 and the result holds 10 and 30. An empty input
     * gives an empty result.
     */
    public static JSONArray sortFidelityJsonArray(JSONArray fidelityArray, double ptsUsed) {
        JSONArray result = fidelityArray;
        try {
            boolean permutation;
            int length = fidelityArray.length();
            // Each pass swaps neighbours that are out of order; the loop ends after a pass with no
            // swap.
            do {
                permutation = false;

                for (int i = 0; i < length - 1; i++) {
                    if (fidelityArray.getJSONObject(i).getDouble("nb_points") > fidelityArray.getJSONObject(i + 1).getDouble("nb_points")) {
                        JSONObject temp = fidelityArray.getJSONObject(i);
                        fidelityArray.put(i, fidelityArray.getJSONObject(i + 1));
                        fidelityArray.put(i + 1, temp);
                        permutation = true;
                    }
                }
            } while (permutation);

            result = new JSONArray();
            for (int i = 0; i < length; i++) {
                if (fidelityArray.getJSONObject(i).getDouble("nb_points") <= ptsUsed) {
                    result.put(fidelityArray.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // A missing or non-numeric nb_points ends up here, and the input array is returned
            // unfiltered, possibly already partly reordered.
            LMBLog.exception("JSONException", e.getMessage(), e);
            result = fidelityArray;
        }
        return result;
    }

    @Override
    public boolean isEditableFromUI() {
        return false;
    }

    /**
     * Adds the PTS_USED points back to the client's balance; for example, a balance of 120 with 30
     * used becomes 150. If PTS_USED is absent or does not parse as a float, the exception is
     * logged and the balance is left unchanged.
     */
    protected void giveBackPtsToClient(LMDocument doc) {
        LMClient client = doc.getClient();
        float clientPts = client.getDataAsFloat("solde_points_fidelite");
        try {
            float ptsUsed = Float.parseFloat(getExtras().get(PTS_USED).toString());
            client.setData("solde_points_fidelite", DisplayUtils.formatFloat(clientPts + ptsUsed));
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }


    /**
     * Mirror of giveBackPtsToClient: a balance of 120 with 30 used is stored as 90, formatted by
     * DisplayUtils.formatFloat. A missing or unparsable PTS_USED is logged and changes nothing.
     */
    protected void removePtsFromClient(LMDocument doc) {
        LMClient client = doc.getClient();
        float clientPts = client.getDataAsFloat("solde_points_fidelite");
        try {
            float ptsUsed = Float.parseFloat(getExtras().get(PTS_USED).toString());
            client.setData("solde_points_fidelite", DisplayUtils.formatFloat(clientPts - ptsUsed));
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeLong(getIdCaisseMove());
        dest.writeSerializable(getAmount());
        dest.writeSerializable(getExtras());
    }
}
