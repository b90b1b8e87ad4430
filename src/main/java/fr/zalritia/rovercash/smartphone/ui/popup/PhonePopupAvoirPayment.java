/*
 * Shows a dialog listing LMBClientAvoir entries. When one is tapped, it adds that entry as a
 * payment of its full montant to the current document. show() inflates the layout, keeps the
 * inflater and dialog in fields, and attaches an inner adapter over the same avoirs list. Each
 * row's click builds an LMBAvoir, refreshes the owning activity's payment fragment and closes the
 * dialog. The cross only closes it, and back presses and outside taps are disabled.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.payment.LMBAvoir;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

public class PhonePopupAvoirPayment {

    private static final String SEPARATION = " - ";
    private static final String SPACE = " ";
    private List<LMBClientAvoir> avoirs;
    private MainPhoneFragmentActivity activity;
    private AlertDialog alertDialog;
    /**
     * Set in show() and used by the adapter to inflate rows, so rows can only be built once show()
     * has run.
     */
    private LayoutInflater inflater;

    public PhonePopupAvoirPayment(List<LMBClientAvoir> avoirs, MainPhoneFragmentActivity activity) {
        this.avoirs = avoirs;
        this.activity = activity;
    }

    public void show() {

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.p_popup_list_avoirs, null, false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        View cross = view.findViewById(R.id.cross);
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        ListView avoirList = (ListView) view.findViewById(R.id.p_popup_list_avoirs);

        PhoneListAvoirsAdapter productAdapter = new PhoneListAvoirsAdapter();
        avoirList.setAdapter(productAdapter);

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Adapter over the outer avoirs list; a row position is used directly as the list index.
     */
    private class PhoneListAvoirsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return avoirs.size();
        }

        @Override
        public Object getItem(int position) {
            return avoirs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Inflates a fresh row on every call rather than reusing convertView.
            View view = inflater.inflate(R.layout.p_popup_avoir_line, parent, false);
            TextView lib = view.findViewById(R.id.p_popup_avoir_name);
            BigDecimal amt = avoirs.get(position).getDataAsBigDecimal("montant");
            // Numbering is 1-based. For example, position 0 with montant 15 reads the avoir
            // string, then " 1 - ", then 15 formatted as a price with its currency.
            String text = CommonsCore.getResourceString(R.string.avoir) + SPACE + (position + 1) + SEPARATION + LMBPriceDisplay.getDisplayablePriceWithDevise(amt);
            lib.setText(text);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LMBClientAvoir avoir = avoirs.get(position);

                    // The payment takes the entry's whole montant; no partial amount is asked for.
                    LMBAvoir payMeth = new LMBAvoir(avoir.getDataAsBigDecimal("montant"), avoir);

                    HashMap<String, Object> extras = new HashMap<>(1);
                    // Records which entry was used, under the key id_avoir with the entry's key
                    // value.
                    extras.put("id_avoir", avoir.getKeyValue());
                    payMeth.setExtras(extras);
                    // Adds to the payments of the document the shared holder currently returns,
                    // then refreshes the list before closing.
                    CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(payMeth);
                    activity.refreshFragmentPaiement();
                    alertDialog.dismiss();
                }
            });

            return view;
        }
    }
}
