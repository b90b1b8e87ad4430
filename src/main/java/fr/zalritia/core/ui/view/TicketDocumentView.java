/*
 * Builds a compact receipt view for a document in a vertical layout: a company header and an info
 * block as plain text, a line table, a totals block, a payments list and an optional signature
 * image. Line, total, tax and payment rows all reuse one three-column item layout and hide the
 * quantity column where it is unused. The row builders treat position 0 as a special row (column
 * headings for lines, the TTC total for payments), so callers loop one past the list size and the
 * builders subtract one to reach the real entry. The info text is assembled in a StringBuilder
 * from configuration, document data and, by document type, links to related documents.
 */
package fr.zalritia.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.document.LMBBlc;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMBlc;
import fr.zalritia.datas.model.document.LMCommande;
import fr.zalritia.datas.model.document.LMDevis;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TicketDocumentView {

    /**
     * SPACE joins postal code, city and country on one header line; NEW_LINE ends the other header
     * and info lines.
     */
    private static final char SPACE = ' ';
    private static final char NEW_LINE = '\n';

    /**
     * Returns the inflated layout unattached; header and info are plain text, the other sections
     * are child views added in order.
     */
    public static View generateTicketDocumentView(Context context, ViewGroup root, LMDocument document){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.ticket_vente, root, false);

        TextView header = rootLayout.findViewById(R.id.header);
        String headerTxt = buildTicketDocumentHeader();
        header.setText(headerTxt);

        TextView vente_infos = rootLayout.findViewById(R.id.vente_infos);
        String infosTxt = buildTicketDocumentInfos(context, document);
        vente_infos.setText(infosTxt);

        LinearLayout documentContentList = rootLayout.findViewById(R.id.vente_content_list);
        List<LMBDocLine> docLines = document.getDocLines();
        for (int i = 0, size = docLines.size(); i < size + 1; i++) {
            documentContentList.addView(generateDocumentContentView(inflater, documentContentList, document, i));
        }

        LinearLayout documentTotsList = rootLayout.findViewById(R.id.vente_tot_list);
        // Position 0 of the payment builder yields the TTC total row, which heads the totals block
        // before one row per tax rate.
        documentTotsList.addView(generateDocumentReglementView(context, inflater, documentTotsList, document, 0));
        for (LMTaxe tax : Maths.getTVAsAmountsForDocument(document)) {
            documentTotsList.addView(generateDocumentTVAView(inflater, rootLayout, tax));
        }

        LinearLayout documentReglementsList = rootLayout.findViewById(R.id.vente_reglements_list);
        // Starts at 1 because position 0 is the total; position i shows payment i-1, so i runs up
        // to the list size inclusive.
        for(int i = 1; i< document.getPayments().getPaymentsList().size() + 1; i++){
            documentReglementsList.addView(generateDocumentReglementView(context, inflater, documentReglementsList, document, i));

        }

        // The signature bitmap is set only when the document has one; otherwise the ImageView
        // keeps its layout default.
        if(document.hasAttachedSignature()) {
            ImageView sign = rootLayout.findViewById(R.id.signature);
            sign.setImageBitmap(document.getAttachedSignature());
        }

        return rootLayout;
    }

    /**
     * Produces, in order: date and time, register, client, vendor when more than one vendor
     * exists, the document id, a status line for non-sales, then the ref_lmb line and lines for
     * linked documents.
     */
    private static String buildTicketDocumentInfos(Context context, LMDocument document) {

        // Falls back to the entry date when no validation date is set, so an unvalidated document
        // still shows a date.
        String dateDisplay = document.getDataAsString("date_validation");
        if (StringUtils.isBlank(dateDisplay)) {
            dateDisplay = document.getDataAsString("date_saisie");
        }
        String dateY = LMBDateDisplay.getDisplayableDate(dateDisplay);
        String dateH = LMBDateDisplay.getDisplayableTime(dateDisplay, true);

        StringBuilder builder = new StringBuilder();

        builder.append(CommonsCore.getResourceString(R.string.write_date));
        builder.append(dateY);
        builder.append("  " + dateH);
        builder.append(NEW_LINE);

        builder.append(CommonsCore.getResourceString(R.string.write_caisse));
        builder.append((String)new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE));
        builder.append(NEW_LINE);

        builder.append(CommonsCore.getResourceString(R.string.write_client));
        builder.append(document.getClient().getDataAsString("nom_complet"));
        // With zero or one vendor in the holder list the vendor line is left out entirely.
        if(ListVendeursHolder.getInstance().getList().size() > 1) {
            builder.append(NEW_LINE);

            builder.append(CommonsCore.getResourceString(R.string.write_vendeur));
            builder.append(document.getVendeur().getDataAsString("pseudo"));
        }
        builder.append(NEW_LINE);

        builder.append(document.getNiceId());
        // Sales print no status line; every other document type gets a localized status after its
        // id.
        if (!(document instanceof LMVente)) {
            builder.append(NEW_LINE);
            builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_statut));
            builder.append(document.getDisplayableStatus(context));
        }

        appendExtraInfoIfAny(document, builder);
        appendLiaisonInfoIfAny(document, builder);


        return builder.toString();
    }

    /**
     * Each company value is skipped when blank or exactly the text "null", since matches tests the
     * whole string. Postal code, city and country share one line: with all three set the output is
     * "12345 Town Country\n\n", while a blank country gives "12345 Town \n" and no empty line.
     */
    private static String buildTicketDocumentHeader(){
        MappingManager mappingManager = new MappingManager();
        String nom_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
        String address_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
        String cp_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
        String city_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
        String country_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
        String email_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
        String phone_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
        String website_company = (String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);

        StringBuilder builder = new StringBuilder();

        if(StringUtils.isNotBlank(nom_company) && !nom_company.matches("null")) {
            builder.append(nom_company);
            builder.append(NEW_LINE);
        }
        if(StringUtils.isNotBlank(address_company) && !address_company.matches("null")) {
            builder.append(address_company);
            builder.append(NEW_LINE);
        }
        if(StringUtils.isNotBlank(cp_company) && !cp_company.matches("null")) {
            builder.append(cp_company);
            builder.append(SPACE);
        }
        if(StringUtils.isNotBlank(city_company) && !city_company.matches("null")) {
            builder.append(city_company);
            builder.append(SPACE);
        }
        if(StringUtils.isNotBlank(country_company) && !country_company.matches("null")) {
            builder.append(country_company);
            builder.append(NEW_LINE);
        }
        // Always appended: it closes the postal line when the country is missing, otherwise it
        // leaves an empty line before the contact lines.
        builder.append(NEW_LINE);
        if(StringUtils.isNotBlank(phone_company) && !phone_company.matches("null")) {
            builder.append(phone_company);
            builder.append(NEW_LINE);
        }
        if(StringUtils.isNotBlank(email_company) && !email_company.matches("null")) {
            builder.append(email_company);
            builder.append(NEW_LINE);
        }
        // The website comes last and gets no trailing newline.
        if(StringUtils.isNotBlank(website_company) && !website_company.matches("null")) {
            builder.append(website_company);
        }

        return builder.toString();
    }

    /**
     * Position 0 writes the column headings; any other position n shows document line n-1.
     */
    private static View generateDocumentContentView(LayoutInflater inflater, ViewGroup root, LMDocument<?> document, int position){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.ticket_vente_item, root, false);

        TextView libelle = rootLayout.findViewById(R.id.libelle);
        TextView qty = rootLayout.findViewById(R.id.qty);
        TextView amount = rootLayout.findViewById(R.id.amount);

        if (position == 0) {
            //Entêtes libéllé et total
            libelle.setText(CommonsCore.getResourceString(R.string.write_designation));
            qty.setText(CommonsCore.getResourceString(R.string.write_qte));
            amount.setText(CommonsCore.getResourceString(R.string.write_TOTAL));
        }
        else {
            LMBDocLine docLine = document.getDocLines().get(position - 1);
            if (docLine instanceof LMBDocLineStandard) {
                LMBDocLineStandard docLineStandard = (LMBDocLineStandard) docLine;

                //Limitation du nombre de caractéres à la productline

                String libelleTxt = DisplayUtils.mimifyWithLmbRule(docLineStandard.getArticle().getDataAsString("lib"), 15);
                libelle.setText(libelleTxt);

                qty.setText(DisplayUtils.formatFloat(docLineStandard.getQuantity().floatValue()));

                BigDecimal montantTTC = Maths.getSumOf(docLineStandard.getPuTtc(), docLineStandard.getQuantity(), docLineStandard.getRemise().getRemiseAmt(false));
                // Uses the simple price format, without currency, for the line total.
                amount.setText(LMBPriceDisplay.getDisplayableSimplePrice(montantTTC));
            }
            else if(docLine instanceof LMBDocLineInfo){
                LMBDocLineInfo docLineInfo = (LMBDocLineInfo) docLine;

                libelle.setText(docLineInfo.getInformation());
                qty.setVisibility(View.GONE);
                amount.setVisibility(View.GONE);
            }
        }

        return rootLayout;
    }

    /**
     * The quantity column is hidden; ref_taxe needs at least three characters, shown as its first
     * three, a space, the rest and a percent sign, so a value PPP20 reads "PPP 20%". The amount is
     * mt_taxe in plain notation.
     */
    private static View generateDocumentTVAView(LayoutInflater inflater, ViewGroup root, LMTaxe tax){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.ticket_vente_item, root, false);

        TextView libelle = rootLayout.findViewById(R.id.libelle);
        TextView qty = rootLayout.findViewById(R.id.qty);
        TextView amount = rootLayout.findViewById(R.id.amount);

        qty.setVisibility(View.GONE);

        String refTax = tax.getDataAsString("ref_taxe");
        BigDecimal amtTax = tax.getDataAsBigDecimal("mt_taxe");

        libelle.setText(refTax.substring(0,3)+" "+refTax.substring(3)+"%");
        amount.setText(amtTax.toPlainString());

        return rootLayout;
    }

    /**
     * Position 0 gives the TTC total labelled with the currency symbol and rounded to two decimals
     * half-up, so 12.345 shows 12.35; position n from 1 shows payment n-1.
     */
    private static View generateDocumentReglementView(Context context, LayoutInflater inflater, ViewGroup root, LMDocument document, int position){
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.ticket_vente_item, root, false);

        TextView libelle = rootLayout.findViewById(R.id.libelle);
        TextView qty = rootLayout.findViewById(R.id.qty);
        TextView amount = rootLayout.findViewById(R.id.amount);

        qty.setVisibility(View.GONE);
        if(position == 0) {
            libelle.setText("TOTAL TTC ("+
                    (String) new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_SYMBOLE)+")");
            BigDecimal totalTTC = document.getTTCSumAmt(true).setScale(2, RoundingMode.HALF_UP);
            amount.setText(totalTTC.toPlainString());
        }else {
            libelle.setText(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(position - 1)).getPayMethName(context));
            amount.setText(((LMBPayMethAbs) document.getPayments().getPaymentsList().get(position - 1)).getAmount().toPlainString());
            // Compares the plain amount text exactly with "0.00", so only a zero with scale 2
            // hides the row.
            if(amount.getText().toString().equals("0.00")){
                rootLayout.setVisibility(View.GONE);
            }
        }

        return rootLayout;
    }

    /**
     * Adds the ref_lmb label, value and a newline when the value is not blank; otherwise nothing.
     */
    private static void appendExtraInfoIfAny(LMDocument document, StringBuilder builder){
        String refLmb = document.getDataAsString("ref_lmb");
        if(StringUtils.isNotBlank(refLmb)){
            builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_ref_lmb));
            builder.append(refLmb);
            builder.append(NEW_LINE);
        }
    }

    /**
     * Each cast makes the compiler pick the type-specific overload, so this method does not call
     * itself; document types other than the four listed add nothing.
     */
    private static void appendLiaisonInfoIfAny(LMDocument document, StringBuilder builder){
        if(document instanceof LMBDevis){
            appendLiaisonInfoIfAny((LMBDevis) document, builder);
        }
        else if(document instanceof LMBCommande){
            appendLiaisonInfoIfAny((LMBCommande) document, builder);
        }
        else if(document instanceof LMBBlc){
            appendLiaisonInfoIfAny((LMBBlc) document, builder);
        }
        else if(document instanceof LMBVente){
            appendLiaisonInfoIfAny((LMBVente) document, builder);
        }
    }

    /**
     * Adds the related order's id only when the quote reports one and the getter returns non-null.
     */
    private static void appendLiaisonInfoIfAny(LMBDevis devis, StringBuilder builder){
        if(devis.hasRelatedCommand()){
            LMCommande cdc = devis.getRelatedCommand();
            if(cdc!=null) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_commande));
                builder.append(cdc.getNiceId());
                builder.append(NEW_LINE);
            }
        }
    }

    /**
     * Can add two lines: the related quote, then every related delivery note on one line, each id
     * followed by a space.
     */
    private static void appendLiaisonInfoIfAny(LMBCommande commande, StringBuilder builder){
        if(commande.hasRelatedDevis()){
            LMDevis devis = commande.getRelatedDevis();
            if(devis!=null) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_devis));
                builder.append(devis.getNiceId());
                builder.append(NEW_LINE);
            }
        }
        if(commande.hasRelatedBlcs()){
            List<LMBlc> blcs = commande.getRelatedBlcs();
            if(!blcs.isEmpty()) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_blc));
                for (LMBlc blc : blcs) {
                    builder.append(blc.getNiceId());
                    builder.append(' ');
                }
                builder.append(NEW_LINE);
            }
        }
    }

    /**
     * Adds the related order's id for a delivery note when present and non-null.
     */
    private static void appendLiaisonInfoIfAny(LMBBlc blc, StringBuilder builder){
        if(blc.hasRelatedCDC()){
            LMCommande cdc = blc.getRelatedCDC();
            if(cdc!=null) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_commande));
                builder.append(cdc.getNiceId());
                builder.append(NEW_LINE);
            }
        }
    }

    /**
     * A return shows its source sale; only a non-return sale that has a return shows the target,
     * so at most one of the two lines is added.
     */
    private static void appendLiaisonInfoIfAny(LMBVente vente, StringBuilder builder){
        if (vente.isRetour()) {
            LMVente venteSource = vente.getRetourVenteSource();
            if(venteSource!=null) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_retour_de));
                builder.append(venteSource.getNiceId());
                builder.append(NEW_LINE);
            }
        }
        else if(vente.hasRetour()){
            LMVente venteCible = vente.getRetourVenteCible();
            if(venteCible!=null) {
                builder.append(CommonsCore.getResourceString(R.string.ticket_document_view_retour));
                builder.append(venteCible.getNiceId());
                builder.append(NEW_LINE);
            }
        }
    }
}
