/*
 * Feeds a RecyclerView of document tiles on the home screen, one per list entry, and opens the
 * tapped document in TicketActivity. onCreateViewHolder inflates each tile and keeps its id, type,
 * amount and reference views in a holder. onBindViewHolder fills them from the document at that
 * position and attaches a click listener tied to that document. The listener passes the document
 * as a parcelable extra and starts TicketActivity for a result. The result is therefore delivered
 * back to the Accueil activity under request code 636.
 */
package fr.zalritia.rovercash.tablet.ui.adapter.accueil;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.ui.view.SquareLinearLayout;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.Accueil;
import fr.zalritia.rovercash.tablet.ui.activity.TicketActivity;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DocumentVignettesAdapter extends RecyclerView.Adapter<DocumentVignettesAdapter.ViewHolder> {

    /**
     * Points to the circle view of the most recently inflated tile, because each
     * onCreateViewHolder call replaces it; colorBorderCircle draws on this view.
     */
    private SquareLinearLayout circle;
    private Accueil accueil;
    private List<LMDocument> documents;

    public DocumentVignettesAdapter(Accueil accueil, List<LMDocument> documents) {
        this.accueil = accueil;
        this.documents = documents;
    }

    /**
     * Keeps the id, type, amount and reference text views of one tile so that binding needs no
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView mDocId, mDocType, mDocAmt, mDocLmb;

        private ViewHolder(LinearLayout mLayout, TextView mDocId, TextView mDocType, TextView mDocAmt, TextView docLmbId) {
            super(mLayout);
            this.mDocId = mDocId;
            this.mDocType = mDocType;
            this.mDocAmt = mDocAmt;
            this.mDocLmb = docLmbId;
        }
    }

    @Override
    public DocumentVignettesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.accueil_documents_recycler_list_item, parent, false);
        circle = (SquareLinearLayout) layout.findViewById(R.id.cercle);
        TextView docId = (TextView) layout.findViewById(R.id.document_item_id);
        TextView docType = (TextView) layout.findViewById(R.id.document_item_type);
        TextView docAmt = (TextView) layout.findViewById(R.id.document_item_amt);
        TextView docLmbRef = (TextView) layout.findViewById(R.id.document_lmb_id);
        return new ViewHolder(layout, docId, docType, docAmt, docLmbRef);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        LMDocument document = documents.get(position);

        viewHolder.mDocId.setText(document.getNiceId());
        // The type label is upper-cased, so "vente" is displayed as "VENTE"; StringUtils.upperCase
        // returns null for a null input instead of throwing.
        viewHolder.mDocType.setText(StringUtils.upperCase(document.getDocTypeString()));
        // Shows the TTC total from getTTCSumAmt(true), formatted with its currency by
        // LMBPriceDisplay.
        viewHolder.mDocAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(document.getTTCSumAmt(true)));
        // The reference view is made visible only when the reference has non-whitespace text;
        // otherwise its visibility is left as it was.
        if (StringUtils.isNotBlank(document.getLMBReference())) {
            viewHolder.mDocLmb.setVisibility(View.VISIBLE);
            viewHolder.mDocLmb.setText(document.getLMBReference());
        }

        // A new listener is created on each bind and captures the document currently at this
        // position, so a recycled holder opens the document it now shows.
        viewHolder.itemView.setOnClickListener(new OnDocumentClickedListener(accueil, document));
    }

    /**
     * Picks a circle background from the document's subclass and status string; a status that is
     * not listed leaves the background unchanged. For an LMBlc, apreparer, prepare, livre and
     * annule map to orange, yellow, green and red rounds. LMBVente and LMBCommande use green for
     * validee, LMBDevis uses green for valide, and red marks refuse on LMBDevis and annule on
     * LMBCommande. Because the class checks form an else-if chain, the first matching class
     * decides.
     */
    private void colorBorderCircle(LMDocument document) {

        if (document instanceof LMBlc) {
            if (StringUtils.equals(document.getStatus(), "apreparer")) {
                circle.setBackgroundColor(R.drawable.dr_round_orange);
            }
            if (StringUtils.equals(document.getStatus(), "prepare")) {
                circle.setBackgroundColor(R.drawable.dr_round_yellow);
            }
            if (StringUtils.equals(document.getStatus(), "livre")) {
                circle.setBackgroundColor(R.drawable.dr_round_green);
            }
            if (StringUtils.equals(document.getStatus(), "annule")) {
                circle.setBackgroundColor(R.drawable.dr_round_red);
            }
        } else if (document instanceof LMBVente) {
            if (StringUtils.equals(document.getStatus(), "validee")) {
                circle.setBackgroundColor(R.drawable.dr_round_green);
            }
        } else if (document instanceof LMBDevis) {
            if (StringUtils.equals(document.getStatus(), "valide")) {
                circle.setBackgroundColor(R.drawable.dr_round_green);
            }
            if (StringUtils.equals(document.getStatus(), "refuse")) {
                circle.setBackgroundColor(R.drawable.dr_round_red);
            }
        } else if (document instanceof LMBCommande) {
            if (StringUtils.equals(document.getStatus(), "annule")) {
                circle.setBackgroundColor(R.drawable.dr_round_red);
            }
            if (StringUtils.equals(document.getStatus(), "validee")) {
                circle.setBackgroundColor(R.drawable.dr_round_green);
            }
        }
    }

    @Override
    public int getItemCount() {
        return documents.size();
    }

    /**
     * Static, so it holds no reference to the adapter, only the activity and the document it was
     * built with.
     */
    private static class OnDocumentClickedListener implements View.OnClickListener{
        private Accueil accueil;
        private LMDocument document;

        public OnDocumentClickedListener(Accueil accueil, LMDocument document) {
            this.accueil = accueil;
            this.document = document;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(accueil, TicketActivity.class);
            // The custom action and the "param_document" extra key carry the document; the
            // receiving screen has to read these same names.
            intent.setAction("RoverCashDocAction");
            Bundle bundle = new Bundle();
            bundle.putParcelable("param_document", document);
            intent.putExtras(bundle);
            // Android delivers the outcome to Accueil's onActivityResult with request code 636.
            accueil.startActivityForResult(intent, 636);
            // Called right after the launch so that the fade animations replace the default
            // transition.
            accueil.overridePendingTransition(R.anim.fade_enter, R.anim.fade_exit);
        }
    }
}
