/*
 * Lists a client's documents in a ListView, one row per document, showing entry date, display id,
 * localized status and TTC total. For LMBBlc rows it also reveals a separator and the display id
 * returned by getRelatedCDC. Tapping a row starts TicketActivity for a result, with the document
 * as a parcelable extra and a right-to-left slide transition.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.fichesclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;

import java.util.List;

public class FichesClientDocumentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Declared with a wildcard so that lists of any LMDocument subclass can be passed in; the
     * adapter only reads it.
     */
    private List<? extends LMDocument> docList;

    /**
     * Must be an Activity, because starting for a result and overriding the transition are
     * Activity methods.
     */
    private Activity mContext;

    public FichesClientDocumentAdapter(LayoutInflater inflater, List<? extends LMDocument> docList, Activity context) {
        this.inflater = inflater;
        this.docList = docList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return docList.size();
    }

    @Override
    public Object getItem(int position) {
        return docList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated fresh on every call; convertView is ignored.
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.object_fiches_client_document_line, parent, false);
        // Declared final so that the anonymous click listener below can capture it.
        final LMDocument doc = docList.get(position);

        TextView date = (TextView) view.findViewById(R.id.doc_date);
        TextView lib = (TextView) view.findViewById(R.id.doc_lib);
        TextView state = (TextView) view.findViewById(R.id.doc_state);
        TextView amt = (TextView) view.findViewById(R.id.doc_amt);

        lib.setText(doc.getNiceId());
        // The status text is resolved with the parent view's context.
        state.setText(doc.getDisplayableStatus(parent.getContext()));
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getTTCSumAmt(true)));

        date.setText(LMBDateDisplay.getDisplayableDateFormatted(doc.getDataAsString("date_saisie")));

        // The separator and the related-document view are made visible only for LMBBlc rows; other
        // rows keep the layout's own visibility for them.
        if (doc instanceof LMBBlc) {
            TextView cdc = (TextView) view.findViewById(R.id.blc_cdc_associated);
            view.findViewById(R.id.cdc_separator).setVisibility(View.VISIBLE);
            cdc.setVisibility(View.VISIBLE);
            LMBBlc blc = (LMBBlc) doc;
            cdc.setText(blc.getRelatedCDC().getNiceId());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, TicketActivity.class);
                intent.setAction("RoverCashDocAction");
                Bundle bundle = new Bundle();
                bundle.putParcelable("param_document", doc);
                intent.putExtras(bundle);
                // Uses the same action, extra key and request code 636 as the home-screen document
                // tiles, so the launching activity receives results in the same way.
                mContext.startActivityForResult(intent, 636);
                // The slide animations replace the default transition and must be set right after
                // the launch.
                mContext.overridePendingTransition(R.anim.right_to_left_enter, R.anim.right_to_left_exit);
            }
        });

        return view;
    }
}
