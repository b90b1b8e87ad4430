/*
 * Shows a dialog listing the loyalty-point conversions a client can redeem, and adds the clicked
 * one to the current document as an LMBFidelity payment. show() reads the custom conversion array
 * from MappingManager and falls back to the standard array when the custom one is empty. It passes
 * the array with the client's loyalty balance through LMBFidelity.sortFidelityJsonArray and stores
 * the result in fidelityArray. The inner adapter and the click listener both read fidelityArray by
 * position, so list rows and clicked entries line up. Each entry is read through its "nb_points"
 * and "montant_remise" keys.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMClient;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonePopupFidelitePayment {

    private AlertDialog alertDialog;
    private LayoutInflater inflater;
    private MainPhoneFragmentActivity activity;
    private LMClient client;
    private JSONArray fidelityArray;


    public PhonePopupFidelitePayment(LMClient client, MainPhoneFragmentActivity activity) {
        this.client = client;
        this.activity = activity;
    }

    public void show() {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_popup_pay_fidelite, null, false);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        (view.findViewById(R.id.cross)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        MappingManager mappingManager = new MappingManager();
        JSONArray convertFidelityArray = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY);
        // An empty custom conversion array means none is configured, so the standard conversion
        // array is used instead.
        if (convertFidelityArray.length() == 0) {
            convertFidelityArray = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CONVERSION_ARRAY);
        }

        ListView fideliteList = (ListView) view.findViewById(R.id.p_popup_list_fidelite);

        fidelityArray = LMBFidelity.sortFidelityJsonArray(convertFidelityArray, client.getSoldeFidelite());

        // With a null or empty result no adapter or click listener is set, so the dialog opens
        // with an empty list and only the cross to close it.
        if (fidelityArray != null && fidelityArray.length() > 0) {
            fideliteList.setAdapter(new PhoneFidelityListAdapter());
            fideliteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject jo = null;
                    try {
                        jo = fidelityArray.getJSONObject(position);
                        HashMap<String, Object> extras = new HashMap<>();
                        // The extras carry the client key and the points spent alongside the
                        // payment.
                        extras.put("id_client", client.getKeyValue());
                        extras.put("pts_used", jo.getDouble("nb_points"));

                        // The amount is read with getLong, so a fractional "montant_remise" such
                        // as 5.5 is taken as 5 for the payment, while the row shows the raw
                        // string.
                        LMBFidelity payMeth = new LMBFidelity(new BigDecimal(jo.getLong("montant_remise")), extras);
                        payMeth.setExtras(extras);
                        CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(payMeth);
                        activity.refreshFragmentPaiement(Boolean.TRUE);

                        alertDialog.dismiss();
                    } catch (JSONException e) {
                        LMBLog.exception("JSONException", e.getMessage(), e);
                    }
                }
            });
        }

        // An outside touch does not close the dialog; the cross or a selection does.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * List adapter over fidelityArray. getItem and getItemId return placeholders because the click
     * listener reads fidelityArray directly by position.
     */
    private class PhoneFidelityListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (fidelityArray == null ? 0 : fidelityArray.length());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is never reused.
            View view = inflater.inflate(R.layout.p_popup_fidelite_line, parent, false);
            JSONObject jo = null;

            try {
                jo = fidelityArray.getJSONObject(position);

                TextView nb_points = ((TextView) view.findViewById(R.id.p_points_fidelite));
                nb_points.setText(jo.getString("nb_points"));
                TextView amt = ((TextView) view.findViewById(R.id.p_amt_fidelite));
                // The amount string and the currency symbol from R.string.devise pass through
                // Html.fromHtml before display.
                amt.setText(Html.fromHtml(jo.getString("montant_remise") + " " + CommonsCore.getResourceString(R.string.devise)));

            } catch (JSONException e) {
                LMBLog.exception("JSONException", e.getMessage(), e);
            }


            return view;
        }
    }
}
