/*
 * Shows a loyalty-points popup in which the cashier picks one conversion of points into a discount
 * amount for a client. onCreate reads the client id and point balance from the launching intent
 * and picks the custom conversion table, or the standard one when the custom table is empty. It
 * then has LMBFidelity.sortFidelityJsonArray order that table against the balance and keeps the
 * result in fidelityArray, which both the grid adapter and the click handler index by position. A
 * tap returns RESULT_PAID with an LMBFidelity payment; the cross button and missing input return
 * RESULT_ABORTED.
 */
package fr.zalritia.rovercash.tablet.ui.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.model.payment.LMBFidelity;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpPayFidelity extends Activity {

    /**
     * Filled by ButterKnife.inject in onCreate, so it is null until that call.
     */
    @InjectView(R.id.fidelity_gridview)
    GridView fidelityGrid;

    public static final String EXTRAS_CLIENT_PTS_FIDELITE = "client_pts_fidelity";
    public static final String EXTRAS_CLIENT_ID = "client_id";

    public static final String RESULT_EXTRA_FID = "result_extra_fid";

    /**
     * Result codes the caller reads through onActivityResult; the two values differ, so the caller
     * can tell a chosen conversion from an abort.
     */
    public static final int RESULT_PAID = 303;
    public static final int RESULT_ABORTED = 406;

    private Context context;
    /**
     * Table rows with nb_points and montant_remise keys; the grid row position equals the array
     * index.
     */
    private JSONArray fidelityArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On fixe la vue en fonction du layout
        setContentView(R.layout.popup_pay_fidelity);


        context = this;

        // Must run after setContentView, because injection looks up the grid in the layout that
        // was just set.
        ButterKnife.inject(this);

        findViewById(R.id.cross).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_ABORTED, getIntent());
                finish();
            }
        });

        // -1 marks "not provided"; it only survives when the intent carries no extras at all,
        // since Bundle.getFloat and getLong return 0 for an absent key.
        float pts_fid = -1;
        long client_id = -1;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pts_fid = extras.getFloat(EXTRAS_CLIENT_PTS_FIDELITE);
            client_id = extras.getLong(EXTRAS_CLIENT_ID);
        }

        if (pts_fid != -1 && client_id != -1) {

            MappingManager mappingManager = new MappingManager();
            // The custom conversion table takes precedence; an empty custom table falls back to
            // the standard FIDELITY_CONVERSION_ARRAY.
            JSONArray array = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CUSTOM_CONVERSION_ARRAY);
            if (array.length() == 0) {
                array = mappingManager.getVariableValue(RoverCashConfig.Variables.FIDELITY_CONVERSION_ARRAY);
            }

            fidelityArray = LMBFidelity.sortFidelityJsonArray(array, pts_fid);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // With a null or empty table no adapter or click listener is set, so the grid stays
            // empty and the popup can only be closed.
            if (fidelityArray != null && fidelityArray.length() > 0) {
                fidelityGrid.setAdapter(new FidelityGridAdapter());

                // Copied into a final local so the anonymous click listener can capture it.
                final long clientIdValue = client_id ;
                fidelityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            JSONObject fidelity = fidelityArray.getJSONObject(position);

                            HashMap<String, Object> fidExtras = new HashMap<>();
                            fidExtras.put("id_client", clientIdValue);
                            // The caller receives the client id and the points spent as payment
                            // extras; pts_used is stored as a double.
                            fidExtras.put("pts_used", fidelity.getDouble("nb_points"));
                            // getLong drops any fractional part of montant_remise, so a row worth
                            // 5.5 yields a payment amount of 5.
                            LMBFidelity payMeth = new LMBFidelity(new BigDecimal(fidelity.getLong("montant_remise")), fidExtras);
                            // The launching intent is reused as the result intent, so the caller
                            // gets back its own extras plus RESULT_EXTRA_FID.
                            setResult(RESULT_PAID, getIntent().putExtra(RESULT_EXTRA_FID, payMeth));
                            finish();

                        } catch (JSONException e) {
                            LMBLog.exception("JSONException", e.getMessage(), e);
                            setResult(RESULT_ABORTED, getIntent());
                            finish();
                        }
                    }
                });
            }

            // Closes the popup when a touch is released or cancelled outside the inner panel
            // popup_ins; returning true consumes every touch on the outer area.
            findViewById(R.id.popup_ext).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    View ins = findViewById(R.id.popup_ins);
                    if ((event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)) {
                        if (event.getX() < ins.getX() || event.getX() > ins.getX() + ins.getWidth() ||
                                event.getY() < ins.getY() || event.getY() > ins.getY() + ins.getHeight()) {
                            // Activity.onBackPressed finishes without setting a result here, so
                            // the caller sees RESULT_CANCELED rather than RESULT_ABORTED.
                            onBackPressed();
                        }
                    }

                    return true;
                }
            });
        } else {
            // No client or no point balance was provided, so the popup aborts immediately.
            setResult(RESULT_ABORTED,getIntent());
            finish();
        }

    }

    /**
     * Renders each conversion row as a tile showing its points and its amount with the currency
     * label.
     */
    private class FidelityGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public FidelityGridAdapter() {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return fidelityArray == null ? 0 : fidelityArray.length();
        }

        /**
         * getItem and getItemId return placeholders; the click handler reads fidelityArray
         * directly instead of going through the adapter.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return -1;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new tile is inflated on every call and convertView is not reused, which is why the
            // ViewHolder lint warning is suppressed.
            RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.object_fidelite_vignette, parent, false);

            try {
                JSONObject fidelity = fidelityArray.getJSONObject(position);

                TextView nb_points = (TextView) v.findViewById(R.id.nb_points);
                nb_points.setText(fidelity.getString("nb_points"));

                TextView amt = (TextView) v.findViewById(R.id.amt);
                // The amount text is parsed with Html.fromHtml, so any markup in the amount or
                // currency string is rendered.
                amt.setText(Html.fromHtml(fidelity.getString("montant_remise") + " " + CommonsCore.getResourceString(R.string.devise)));

            } catch (JSONException e) {
                // On a malformed row the error is logged and the tile is still returned with its
                // layout defaults.
                LMBLog.exception("JSONException", e.getMessage(), e);
            }

            return v;
        }
    }

}
