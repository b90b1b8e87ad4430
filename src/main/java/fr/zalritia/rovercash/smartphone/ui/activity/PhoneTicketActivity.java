/*
 * Shows an on-screen receipt for one sale document, taken from the intent's SELECTED_DOC extra or,
 * when that is absent, from the current document holder. getContentLayout inflates the ticket
 * layout, resolves the document, computes the per-tax list once, then fills each section top to
 * bottom: company block, ticket header, item lines, total, tax summary, payments and footer. The
 * fields mainLayout, inflater, doc and tvas are set first, and every init method reads them. The
 * tax list links two sections: an item line's tax code is that tax's 1-based position in tvas, and
 * the tax table numbers its rows the same way.
 */
package fr.zalritia.rovercash.smartphone.ui.activity;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.document.LMBDocLine;
import fr.zalritia.datas.model.document.LMBDocLineInfo;
import fr.zalritia.datas.model.document.LMBDocLineStandard;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.document.LMVente;
import fr.zalritia.datas.model.payment.LMBPayMethAbs;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PhoneTicketActivity extends LMBPhoneActivity {

    /**
     * Intent extra key; the value is read with getParcelableExtra, so callers must put a
     * Parcelable document under it.
     */
    public static final String SELECTED_DOC = "selected_doc";

    private LinearLayout mainLayout;

    private LMDocument doc;
    private List<LMTaxe> tvas;
    private LayoutInflater inflater;

    /**
     * Returns no title here because the title depends on the document, and getContentLayout sets
     * it with setActivityTitle once the document is resolved.
     */
    @Override
    protected String getActivityTitle() {
        return null;
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup contentContainerLayout) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_ticket_preview, contentContainerLayout, false);
        this.inflater = inflater;
        // The document must be resolved before tvas and the init methods run, since all of them
        // dereference it.
        doc = getIntent().getParcelableExtra(SELECTED_DOC);
        if(doc == null) {
            doc = CurrentDocumentHolder.getInstance().getCurrentDocument();
        }
        // Computed once and shared, so item lines and the tax table agree on positions; it must
        // exist before initDocLineContenair and initTvaContenair.
        tvas = Maths.getTVAsAmountsForDocument(doc);
        setActivityTitle(CommonsCore.getResourceString(R.string.justi_ticket)+" "+doc.getNiceId());
        hideHeaderImgRight();
        hideFooter();
        setHeaderOnBackArrow();

        initCompanyHeader();
        initTicketHeader();
        initDocLineContenair();

        initTotalToPay();
        initTvaContenair();
        initPaymentContenair();
        initTicketFooter();

        return mainLayout;
    }

    /**
     * Builds the company block as one multi-line text, skipping each blank value so no empty lines
     * or bare labels appear.
     */
    private void initCompanyHeader() {
        String content = "";
        String name, address, cp, city, email, tel, website;
        MappingManager mappingManager = new MappingManager();
        name = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
        address = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
        cp = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
        city = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
        email = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
        tel = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
        website = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);

        if(StringUtils.isNotBlank(name)) {
            content += name +"\n";
        }
        if(StringUtils.isNotBlank(address)) {
            content += address +"\n";
        }
        // Postal code and city share one line and are tested together, so either one being set is
        // enough to print the line.
        if(StringUtils.isNotBlank(cp+city)) {
            content += cp +" "+ city + "\n";
        }
        if(StringUtils.isNotBlank(tel)) {
            content += "Tél: " +tel + "\n";
        }
        if(StringUtils.isNotBlank(email)) {
            content += "Email: " +email + "\n";
        }
        if(StringUtils.isNotBlank(website)) {
            content += "Site: " +website + "\n";
        }

        TextView infos = mainLayout.findViewById(R.id.company_info);
        infos.setText(content);

        TextView ticketType = mainLayout.findViewById(R.id.doc_type);
        ticketType.setText(doc.getDisplayableDocType());
    }
    /**
     * The reference string is shown twice: as a CODE_128 barcode built by BarcodeUtils with the
     * arguments 80 and 50, and as plain text under it.
     */
    private void initTicketFooter() {
        ImageView barCode = mainLayout.findViewById(R.id.bar_code);
        Bitmap barCodeBitmap = BarcodeUtils.createBarCode(doc.getReference(), BarcodeFormat.CODE_128, 80, 50);
        barCode.setImageBitmap(barCodeBitmap);

        TextView ticketRef = mainLayout.findViewById(R.id.ticket_ref);
        ticketRef.setText(doc.getReference());

        TextView endingMsg = mainLayout.findViewById(R.id.company_note);
        endingMsg.setText(new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE));
    }

    /**
     * The logo view is hidden when no company logo is configured, so no empty image space is left.
     */
    private void initTicketHeader() {
        ImageView logo = mainLayout.findViewById(R.id.ticket_logo);
        Bitmap companyLogo = RoverCashConfig.Profiles.getCompanyLogo();
        if(companyLogo == null) {
            logo.setVisibility(View.GONE);
        }
        else {
            logo.setImageBitmap(companyLogo);
        }

        // The register, seller, client and entry-date header only applies to LMVente documents;
        // for any other type the whole header block is hidden.
        if(doc instanceof LMVente) {
            TextView caisse = mainLayout.findViewById(R.id.p_caisse);
            TextView vendeur = mainLayout.findViewById(R.id.p_vendeur);
            TextView client = mainLayout.findViewById(R.id.p_client);
            TextView date = mainLayout.findViewById(R.id.p_date);
            String caisseName = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
            caisse.setText(caisseName);
            vendeur.setText(doc.getVendeur().toString());
            client.setText(doc.getClient().getDataAsString("nom_complet"));
            date.setText(LMBDateDisplay.getDisplayableDateAndTime(doc.getDataAsString("date_saisie")));
        }
        else {
            mainLayout.findViewById(R.id.p_ticket_preview_header).setVisibility(View.GONE);
        }
    }

    /**
     * Adds one row per standard line; only LMBDocLineStandard entries produce a row.
     */
    private void initDocLineContenair() {
        LinearLayout contenair = mainLayout.findViewById(R.id.doc_line_contenair);
        // Clears whatever children the layout holds so only rows built here are shown.
        contenair.removeAllViews();

        List<LMBDocLine> docLines = doc.getDocLines();
        List<LMBDocLineInfo> infoLines = new ArrayList<>();

        for (LMBDocLine docLine : docLines) {
            if(docLine instanceof LMBDocLineStandard) {
                LinearLayout line = (LinearLayout) inflater.inflate(R.layout.p_ticket_preview_line, null, false);
                LMBDocLineStandard lineStd = (LMBDocLineStandard) docLine;
                TextView qte = line.findViewById(R.id.preview_qte);
                TextView lib = line.findViewById(R.id.preview_lib);
                TextView tot = line.findViewById(R.id.preview_tot);
                TextView tx = line.findViewById(R.id.preview_tx);

                LMTaxe tva = lineStd.getTva();
                // A line with no tax keeps its tax-code cell empty.
                if(tva != null) {
                    int index = -1;
                    // Scans tvas with isSameAs; index stays -1 when no entry matches, which also
                    // leaves the code cell empty.
                    for (LMTaxe item : tvas) {
                        if(item.isSameAs(tva)) {
                            index = tvas.indexOf(item);
                        };
                    }
                    if(index != -1) {
                        // Shifts to 1-based so the code matches generateTvaLine: a tax at position
                        // 1 in tvas shows "2" on both the line and the tax table.
                        index++;
                        tx.setText(index+"");
                    }
                }

                qte.setText(lineStd.getQuantity().toString());
                lib.setText(lineStd.getLibelle());
                tot.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lineStd.getPuTtc()));

                contenair.addView(line);
            }
            else if(docLine instanceof LMBDocLineInfo) {
                infoLines.add ((LMBDocLineInfo) docLine);
            }
        }
    }

    /**
     * The currency label goes in parentheses next to the heading, and the total comes from
     * getTTCSumAmt(true).
     */
    private void initTotalToPay() {
        TextView devise = mainLayout.findViewById(R.id.preview_devise);
        TextView total = mainLayout.findViewById(R.id.preview_to_pay);
        devise.setText(" ("+ LMBPriceDisplay.getDisplayableTextDevise()+")");
        total.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getTTCSumAmt(true)));
    }

    private void initTvaContenair() {
        LinearLayout contenair = mainLayout.findViewById(R.id.preview_tva_contenair);
        contenair.removeAllViews();

        // Passes the loop position so each row can print its 1-based code.
        for (int i = 0; i < tvas.size(); i++) {
            contenair.addView(generateTvaLine(inflater, doc, tvas.get(i), i));
        }
    }

    private View generateTvaLine(LayoutInflater inflater, LMDocument document, LMTaxe tax, int index) {
        LinearLayout line = (LinearLayout) inflater.inflate(R.layout.p_ticket_preview_tva_line, null, false);

        TextView code = line.findViewById(R.id.tva_code);
        TextView tx = line.findViewById(R.id.tva_taux);
        TextView base = line.findViewById(R.id.tva_base);
        TextView amt = line.findViewById(R.id.tva_amt);

        // Position 0 prints "1", the same number initDocLineContenair writes on item lines using
        // this tax.
        code.setText((index+1)+"");
        // the rate is read from the tax reference, after its 3-character prefix
        tx.setText(new BigDecimal(tax.getDataAsString("ref_taxe").substring(3)).toPlainString()+"%");
        // The base is computed by Maths for this document and tax, while the tax amount is read
        // directly from the tax's mt_taxe field.
        base.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(Maths.getBaseHtForTVA(document, tax)));
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(tax.getDataAsBigDecimal("mt_taxe")));

        return line;
    }

    private void initPaymentContenair() {
        LinearLayout contenair = mainLayout.findViewById(R.id.preview_payment_contenair);
        contenair.removeAllViews();

        // One row per payment in list order; the method name is resolved with this activity as
        // context.
        List<LMBPayMethAbs> payments = doc.getPayments().getPaymentsList();
        for (LMBPayMethAbs payment : payments) {
            LinearLayout payLine = (LinearLayout) inflater.inflate(R.layout.p_preview_paymeth_line, null, false);
            TextView payMeth = payLine.findViewById(R.id.pay_meth);
            TextView payAmt = payLine.findViewById(R.id.pay_amt);
            payMeth.setText(payment.getPayMethName(this));
            payAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(payment.getAmount()));
            contenair.addView(payLine);
        }
    }

    @Override
    public void onBackPressed() {
        // Calls finish explicitly after the default back handling so the receipt screen is closed.
        super.onBackPressed();
        finish();
    }

}
