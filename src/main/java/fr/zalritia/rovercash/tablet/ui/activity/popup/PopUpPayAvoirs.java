/*
 * Lets the user pick one of the client's credit notes, passed as a parcelable list under
 * CLIENT_AVC_LIST, and adds it as a payment to the current document. The grid adapter renders each
 * note's "montant" amount. A tap builds an LMBAvoir for that full amount, tags it with the note's
 * key under "id_avoir", adds it to the document's payments, returns AVC_ADDED and closes. Without
 * extras the activity finishes at once. Without a document or notes the grid stays empty, and only
 * a tap outside the panel closes it.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;

import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;

/**
 * Popup de choix d'un avoir du client à utiliser comme moyen de paiement.
 */
public class PopUpPayAvoirs extends Activity {

    /**
     * Result code set only when a credit note has been added; closing any other way leaves the
     * default result.
     */
    public static final int AVC_ADDED = 333;
    public static final String CLIENT_AVC_LIST = "client_avc_list";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_pay_avoirs);
        GridView gridAvoirs = findViewById(R.id.avoirs_gridview);

        Bundle bundle = getIntent().getExtras();
        // Finishes when extras are missing or empty, since the list can only come from them.
        if(bundle==null||bundle.isEmpty()) {
            finish();
        } else {
            LMDocument document = CurrentDocumentHolder.getInstance().getCurrentDocument();
            // May be null when the key is absent; the check below then skips the grid.
            final List<LMBClientAvoir> avoirs = bundle.getParcelableArrayList(CLIENT_AVC_LIST);

            // Si le document existe et qu'il y a des avoirs proposés par le client
            if(document!=null&&avoirs!=null&&!avoirs.isEmpty()) {
                gridAvoirs.setAdapter(new AvoirsGridAdapter(this, avoirs));
                gridAvoirs.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The adapter shows this same list in the same order, so the grid position
                        // indexes it directly.
                        LMBClientAvoir avoir = avoirs.get(position);
                        // The whole "montant" of the note becomes the payment amount.
                        LMBAvoir payMeth = new LMBAvoir(avoir.getDataAsBigDecimal("montant"),avoir);

                        HashMap<String, Object> extras = new HashMap<>(1);
                        extras.put("id_avoir", avoir.getKeyValue());
                        payMeth.setExtras(extras);

                        document.getPayments().addPayMeth(payMeth);
                        // The launching intent is sent back as the result data together with
                        // AVC_ADDED.
                        setResult(AVC_ADDED, getIntent());
                        finish();
                    }
                });
            }

            // fermeture au clic en dehors de la popup
            findViewById(R.id.popup_ext).setOnTouchListener(new View.OnTouchListener() {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    View ins = findViewById(R.id.popup_ins);
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (
                                    motionEvent.getX() < ins.getX()
                                            || motionEvent.getX() > ins.getX() + ins.getWidth()
                                            || motionEvent.getY() < ins.getY()
                                            || motionEvent.getY() > ins.getY() + ins.getHeight()) {
                                // Default back handling finishes the activity without setting a
                                // result.
                                onBackPressed();
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

    private static class AvoirsGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<LMBClientAvoir> avoirs;

        public AvoirsGridAdapter(Context context, List<LMBClientAvoir> avoirs) {
            inflater = LayoutInflater.from(context);
            this.avoirs = avoirs;
        }

        @Override
        public int getCount() {
            return avoirs.size();
        }

        @Override
        public Object getItem(int i) {
            return avoirs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // getKeyValue is the same key stored as "id_avoir" when the note is chosen.
            return avoirs.get(i).getKeyValue();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LinearLayout v = (LinearLayout) inflater.inflate(R.layout.object_avoir_vignette, viewGroup, false);
            LMBClientAvoir avc = avoirs.get(i);

            TextView avcMonnaie = v.findViewById(R.id.rendu_avoir_amt);
            // Shows the amount rounded to two places half up, followed by the currency string,
            // e.g. 12.345 becomes "12.35" plus the currency; Html.fromHtml lets that string carry
            // markup.
            avcMonnaie.setText(Html.fromHtml(
                    avc.getDataAsBigDecimal("montant").setScale(2, RoundingMode.HALF_UP)
                            .toPlainString()+" "+ CommonsCore.getResourceString(R.string.devise)));

            return v;
        }
    }
}
