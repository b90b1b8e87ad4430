/*
 * Builds a detailed receipt view for a document by inflating a scrollable layout and filling it
 * section by section: a sale header for LMBVente documents only, one row per document line, the
 * net-to-pay total, one row per tax rate, one row per payment, and a closing note taken from
 * configuration. The public entry point calls the private row builders in that order. Each builder
 * inflates its own row without attaching it and returns it for the caller to add. Line rows and
 * tax rows share one numbering, because both read the list from Maths.getTVAsAmountsForDocument,
 * so a line's tax marker equals the 1-based position of its rate in the tax table.
 */
package fr.zalritia.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;

import java.math.BigDecimal;
import java.util.List;

public class TicketComplexDocumentView {

    private static final String TAG = "TicketComplexDocumentView";

    /**
     * Returns the inflated ScrollView unattached; root is passed to inflate only so layout
     * parameters resolve. Lines, taxes and payments are read while building, so the view is a
     * snapshot and does not follow later changes to the document.
     */
    public static View generateTicketComplexDocumentView(Context context, ViewGroup root, LMDocument document){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ScrollView rootLayout = (ScrollView) inflater.inflate(R.layout.object_ticket_complex, root, false);
        // Only sales get the header block; for other document types it keeps whatever visibility
        // the layout declares.
        if(document instanceof LMBVente) {generateEnteteVente(rootLayout, (LMBVente) document);}

        LinearLayout documentContentList = rootLayout.findViewById(R.id.ticket_content_container);

        List<LMBDocLine> docLines = document.getDocLines();
        // The size is captured once, and each row builder fetches its line again by index from
        // document.getDocLines().
        for (int i = 0, size = docLines.size(); i < size; i++) {
            documentContentList.addView(generateDocumentContentView(inflater, documentContentList, document, i));
        }

        TextView netText = rootLayout.findViewById(R.id.net_to_pay_te);
        // The label ends with the configured currency symbol in parentheses, so a symbol "€" gives
        // the net-to-pay text followed by " (€)".
        netText.setText(CommonsCore.getResourceString(R.string.net_to_pay)+" ("+
                (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_SYMBOLE)+")");
        TextView netAmount = rootLayout.findViewById(R.id.net_to_pay);
        netAmount.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(document.getTTCSumAmt(true)));

        LinearLayout documentTvaList = rootLayout.findViewById(R.id.ticket_tva_container);
        // Row i of this table is labelled i+1, which is the number generateDocumentContentView
        // looks up through the same call.
        List<LMTaxe> taxes = Maths.getTVAsAmountsForDocument(document);
        for(int i = 0; i< taxes.size();i++){
            documentTvaList.addView(generateDocumentTVAView(inflater, rootLayout, document, taxes.get(i), i));
        }

        LinearLayout documentReglementsList = rootLayout.findViewById(R.id.ticket_reglements_container);
        for(int i = 0; i< document.getPayments().getPaymentsList().size(); i++){
            documentReglementsList.addView(generateDocumentReglementView(context, inflater, documentReglementsList, document, i));

        }

        TextView endingMsg = rootLayout.findViewById(R.id.ticket_printed_ending_message);
        String msgFin = (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE);
        endingMsg.setText(msgFin);

        return rootLayout;
    }

    /**
     * Fills the sale header only when the layout contains ticket_entete_vente; otherwise nothing
     * is changed. Each value is written after a single leading space.
     */
    private static void generateEnteteVente(ScrollView rootLayout, LMBVente document){

        if(rootLayout.findViewById(R.id.ticket_entete_vente)!=null) {

            rootLayout.findViewById(R.id.ticket_entete_vente).setVisibility(View.VISIBLE);

            TextView caisseTv = rootLayout.findViewById(R.id.ticket_caisse);
            TextView referenceTv = rootLayout.findViewById(R.id.ticket_reference);
            TextView vendeurTv = rootLayout.findViewById(R.id.ticket_vendeur);
            TextView statutTv = rootLayout.findViewById(R.id.ticket_statut);
            TextView clientTv = rootLayout.findViewById(R.id.ticket_client);
            TextView dateTv = rootLayout.findViewById(R.id.ticket_date);

            String caisse = (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
            // Under a lite license the configured register label is replaced by a fixed one.
            if(RoverCashLicense.getCurrentLicense().isRoverCashLite()) {caisse = "Caisse 1"; }
            caisseTv.setText(" " + caisse);

            referenceTv.setText(" " + document.getReference());

            String libVendeur = document.getVendeur().toString();
            vendeurTv.setText(" " + libVendeur);

            String statut = document.getStatus();
            // Raw status codes are mapped to localized strings; any code other than the three
            // listed shows as empty text.
            switch (statut){
                case "validee":
                    statut = CommonsCore.getResourceString(R.string.ticket_statut_valide);
                    break;
                case "enattente":
                    statut = CommonsCore.getResourceString(R.string.ticket_statut_termine);
                    break;
                case "annule":
                    statut = CommonsCore.getResourceString(R.string.ticket_statut_annulee);
                    break;
                default:
                    statut = "";
            }
            statutTv.setText(" " + statut);

            clientTv.setText(" " + document.getClient().getData("nom_complet").toString());

            // The raw entry date is converted to display form by LMBDateDisplay before being
            // shown.
            String dateValue = document.getData("date_saisie").toString();
            dateValue = LMBDateDisplay.getDisplayableDate(dateValue);
            dateTv.setText(" " + dateValue);

        }

    }

    /**
     * Standard lines fill quantity, label, total and tax marker; info lines show only their text,
     * with the other columns GONE; any other line type keeps the layout's defaults.
     */
    private static View generateDocumentContentView(LayoutInflater inflater, ViewGroup root, LMDocument<?> document, int position){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.object_ticket_complex_line_content, root, false);

        TextView qte = rootLayout.findViewById(R.id.qte);
        TextView libelle = rootLayout.findViewById(R.id.libelle);
        TextView tot = rootLayout.findViewById(R.id.tot);
        TextView tx = rootLayout.findViewById(R.id.tx);

        LMBDocLine docLine = document.getDocLines().get(position);
        if (docLine instanceof LMBDocLineStandard) {
            LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;

            qte.setText(DisplayUtils.formatFloat(docLineStandard.getQuantity().floatValue()));
            libelle.setText(docLineStandard.getArticle().getDataAsString("lib"));
            // The line total comes from Maths.getSumOf on the unit TTC price, the quantity and the
            // line discount amount; how they combine is defined there.
            BigDecimal montantTTC = Maths.getSumOf(docLineStandard.getPuTtc(), docLineStandard.getQuantity(), docLineStandard.getRemise().getRemiseAmt(false));
            tot.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(montantTTC));

            // The document's tax table is recomputed for every line so the marker matches the
            // numbering in generateDocumentTVAView.
            List<LMTaxe> tvas = Maths.getTVAsAmountsForDocument(document);
            LMTaxe tva = docLineStandard.getTva();
            if(tva!=null) {
                // Stays -1 when no rate matches, which leaves tx empty; if several entries match,
                // the last one wins. Example: rates [A, B, C] with the line's tax same as B give
                // index 1, displayed as "2".
                int index = -1;
                for (LMTaxe item : tvas) {
                    if (item.isSameAs(tva)) {
                        index = tvas.indexOf(item);
                    }
                }
                if (index != -1) {
                    index++;
                    tx.setText(index + "");
                }
            }

        }
        else if(docLine instanceof LMBDocLineInfo){
            LMBDocLineInfo docLineInfo = (LMBDocLineInfo) docLine;

            qte.setVisibility(View.GONE);
            libelle.setText(docLineInfo.getInformation());
            tot.setVisibility(View.GONE);
            tx.setVisibility(View.GONE);

        }

        return rootLayout;
    }

    /**
     * The row number is index+1, matching the marker written on line rows; the HT base comes from
     * Maths.getBaseHtForTVA and the tax amount from mt_taxe.
     */
    private static View generateDocumentTVAView(LayoutInflater inflater, ViewGroup root, LMDocument document, LMTaxe tax, int index){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.object_ticket_complex_line_tva, root, false);

        TextView tx = rootLayout.findViewById(R.id.tx);
        TextView tvaPercent = rootLayout.findViewById(R.id.tva_percent);
        TextView baseHt = rootLayout.findViewById(R.id.base_ht);
        TextView montantTva = rootLayout.findViewById(R.id.montant_tva);

        tx.setText( (index+1)+"");
        // ref_taxe must hold a three-character prefix followed by a decimal rate; the rest is
        // parsed and printed without exponent notation, so a rest of "5.5" shows "5.5%".
        tvaPercent.setText((new BigDecimal(tax.getDataAsString("ref_taxe").substring(3))).toPlainString()+"%");
        baseHt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(Maths.getBaseHtForTVA(document, tax)));
        montantTva.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(tax.getDataAsBigDecimal("mt_taxe")));

        return rootLayout;
    }

    /**
     * The payment entry at position is cast to LMBPayMethAbs for its name, which is capitalized,
     * and its amount with currency.
     */
    private static View generateDocumentReglementView(Context context, LayoutInflater inflater, ViewGroup root, LMDocument document, int position){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.object_ticket_complex_line_reglement, root, false);

        TextView libelle = rootLayout.findViewById(R.id.libelle);
        TextView amt = rootLayout.findViewById(R.id.amt);

        libelle.setText(CommonsCore.capitalize(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(position)).getPayMethName(context)));
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(position)).getAmount()));

        // The row is hidden when the formatted amount starts with "0.00", so zero payments are not
        // listed. The test reads the displayed text: "0.00 €" is hidden, "10.00 €" is shown.
        if(amt.getText().toString().substring(0,4).equals("0.00")){
            rootLayout.setVisibility(View.GONE);
        }

        return rootLayout;
    }

}
