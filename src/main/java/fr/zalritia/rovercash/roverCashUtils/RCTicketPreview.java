/*
 * Builds a read-only receipt view of a document and places it in a given container. The
 * constructor computes the document's VAT list once and reads the screen mode, which then picks
 * the tablet or phone layout in every section. generateTicketPreview clears the container,
 * inflates the frame, fills the header, lines, total, VAT summary, payments and footer in that
 * order, and only then attaches the frame. The line and VAT sections share one VAT list, so a
 * line's tax column shows the same 1-based code as its row in the summary.
 */
package fr.zalritia.rovercash.roverCashUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.ListCaissesHolder;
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

/**
 * Cette classe s'occuppe du ticket preview
 * Possibilité d'affichage differente selon le mode tablette ou téléphone.
 */
public class RCTicketPreview {

    private Activity activity;
    private LMDocument doc;
    private LinearLayout preview;
    private LinearLayout container;
    
    // l'affichage tablette ou téléphone
    private boolean tabMode;
    
    /**
     * VAT entries for the document, computed once in the constructor; their order defines the
     * 1-based codes used by both the line section and the VAT section.
     */
    private List<LMTaxe> tvas;
    /**
     * Set by generateTicketPreview and used by every section builder, so those builders only work
     * after it has run.
     */
    private LayoutInflater inflater;

    public RCTicketPreview(final Activity activity, LMDocument doc, LinearLayout container) {
        super();
        this.activity = activity;
        this.doc = doc;
        this.container = container;
        tvas = Maths.getTVAsAmountsForDocument(doc);
        // Tablet mode applies only when the screen-mode value equals rovercash_tablet, because
        // matches tests the whole string as a regex.
        tabMode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE).matches("rovercash_tablet");
    }

    public void generateTicketPreview(){
        // The old preview is removed so that repeated calls don't stack copies.
        container.removeAllViews();
    	inflater = activity.getLayoutInflater();
    	
        if(tabMode){
        	// Inflated without a parent and attached only at the end, once every section is
        	// filled.
        	preview = (LinearLayout)inflater.inflate(R.layout.rc_ticket_preview_tab, null, false);
        } else {
        	preview = (LinearLayout)inflater.inflate(R.layout.rc_ticket_preview, null, false);
        }
        
    	// The sections are filled in receipt order, and each one looks up its own views inside
    	// preview.
    	initTicketHeader();
    	initDocLineContenair();
    	initTotalToPay();
    	initTvaContenair();
    	initPaymentContenair();
    	initTicketFooter();    	
    	
    	container.addView(preview);
    }

    /**
     *
     * Informations entreprise.
     *
     */
    private void initCompanyHeader() {
    	
    	String companyInfo = "";
    	
    	MappingManager mappingManager = new MappingManager();
    	String companyName = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
    	String companyAddress = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
    	String companyCP = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
    	String companyCity = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
    	String companyEmail = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
    	String companyPhone = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
    	String companyWebsite = mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
    	
    	// Each value is added only when it isn't blank, one per line with a trailing newline.
    	if (StringUtils.isNotBlank(companyName)) companyInfo += companyName  + "\n";
    	if (StringUtils.isNotBlank(companyAddress)) companyInfo += companyAddress + "\n";
    	// The postal code and city share one line, which is kept if either is non-blank; with only
    	// a city set, the line reads a space followed by the city.
    	if (StringUtils.isNotBlank(companyCP + companyCity)) companyInfo += companyCP + " " + companyCity + "\n";
    	if (StringUtils.isNotBlank(companyPhone)) companyInfo += "Tél: " + companyPhone + "\n";
    	if (StringUtils.isNotBlank(companyEmail)) companyInfo += "Email: " + companyEmail + "\n";
    	if (StringUtils.isNotBlank(companyWebsite)) companyInfo += "Site: " + companyWebsite + "\n";
    	
    	TextView infos = (TextView) preview.findViewById(R.id.company_info);
    	infos.setText(companyInfo);
    }
    
    
    /**
     * 
     * Création du pied de page.
     * 
     */
    private void initTicketFooter() {
    	
    	// l'image est le code barre.
    	ImageView barCode = (ImageView) preview.findViewById(R.id.bar_code);
    	// The barcode encodes the document's nice id in CODE_128 at 80 by 50, and the same id is
    	// printed below it.
    	Bitmap btp = BarcodeUtils.createBarCode(doc.getNiceId(), BarcodeFormat.CODE_128, 80, 50);
        barCode.setImageBitmap(btp);
        
        // les references du ticket sous le code barre.
        TextView ticketRef = (TextView) preview.findViewById(R.id.ticket_ref);
        ticketRef.setText(doc.getNiceId());
        
        // le message de fin.
        TextView endingMsg = (TextView) preview.findViewById(R.id.company_note);
        endingMsg.setText(new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE));
        
    }

    
    /**
     * 
     * Les informations sur le ticket (logo caisse et autre)
     * 
     */
    private void initTicketHeader() {
    	
    	/*
    	 * Le logo boutique
    	 */
    	ImageView logo = (ImageView) preview.findViewById(R.id.ticket_logo);
    	Bitmap btp = RoverCashConfig.Profiles.getCompanyLogo();
    	// When no logo is configured, the image view is hidden instead of leaving an empty slot.
    	if(btp == null) logo.setVisibility(View.GONE);
    	else logo.setImageBitmap(btp);
    	
    	/*
    	 * Les champs simples
    	 */
    	TextView caisse = (TextView) preview.findViewById(R.id.p_caisse);
    	TextView vendeur = (TextView) preview.findViewById(R.id.p_vendeur);
    	TextView client = (TextView) preview.findViewById(R.id.p_client);
    	TextView date = (TextView) preview.findViewById(R.id.p_date);
    	// on enleve les accents du nom de la caisse
    	String caisseName = StringUtils.stripAccents(ListCaissesHolder.getInstance().getCurrent().getDataAsString("type_caisse"));
    	
    	caisse.setText(caisseName);
    	vendeur.setText(doc.getVendeur().toString());
    	client.setText(doc.getClient().getDataAsString("nom_complet"));
    	date.setText(LMBDateDisplay.getDisplayableDateAndTime(doc.getDataAsString("date_saisie")));
    	
    	
    	// le nom de la caisse n'est afficher que si nous sommes dans le cas d'un caisse ticket.
    	if (!(doc instanceof LMVente)) {
    		caisse.setVisibility(View.GONE);
    		preview.findViewById(R.id.preview_caisse_label).setVisibility(View.GONE);
    	}
         
         TextView ticketType = (TextView) preview.findViewById(R.id.doc_type);
         ticketType.setText(doc.getDisplayableDocType());
    	
    }

    
    /**
     * 
     * Module d'affichage central.
     * 
     */
    private void initDocLineContenair(){

        LinearLayout contenair = (LinearLayout) preview.findViewById(R.id.doc_line_contenair);
        contenair.removeAllViews();
        List<LMBDocLine> docLines = doc.getDocLines();
        List<LMBDocLineInfo> infoLines = new ArrayList<>();
        // Only standard lines get a row; info lines are gathered into infoLines, and other line
        // types are skipped.
        for(LMBDocLine docLine : docLines){
            if( docLine instanceof LMBDocLineStandard) {
                LinearLayout line;
                if(tabMode) {
                    line = (LinearLayout) inflater.inflate(R.layout.tab_ticket_preview_line, null, false);
                } else {
                    line = (LinearLayout) inflater.inflate(R.layout.p_ticket_preview_line, null, false);
                }

                LMBDocLineStandard lineStd = (LMBDocLineStandard) docLine;

                TextView qte = (TextView) line.findViewById(R.id.preview_qte);
                TextView lib = (TextView) line.findViewById(R.id.preview_lib);

                TextView tot = (TextView) line.findViewById(R.id.preview_tot);
                TextView tx = (TextView) line.findViewById(R.id.preview_tx);

                LMTaxe tva = lineStd.getTva();

                // The tax code is tvas.indexOf of the last entry that isSameAs the line's VAT,
                // plus one, so a match on the second entry shows 2; with no VAT or no match, the
                // column stays empty.
                if(tva != null){
                    int value = -1;
                    for (LMTaxe item : tvas) {
                        if (item.isSameAs(tva)) {
                            value = tvas.indexOf(item);
                        }
                    }

                    if(value != -1) {
                        value++;
                        tx.setText("" + value);
                    }
                }

                qte.setText(lineStd.getQuantity().toString());
                lib.setText(lineStd.getLibelle());

                // The total column shows the unit price including tax (getPuTtc) with its
                // currency.
                tot.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(lineStd.getPuTtc()));
                contenair.addView(line);
            } else if( docLine instanceof LMBDocLineInfo ) {
                infoLines.add((LMBDocLineInfo) docLine);
            }
        }
    }
    
    
    /**
     * 
     * Le module de présentation du total
     * 
     */
    private void initTotalToPay(){
    	
    	TextView devise = (TextView) preview.findViewById(R.id.preview_devise);
    	TextView total = (TextView) preview.findViewById(R.id.preview_to_pay);
    	
    	// The currency text is wrapped in parentheses with a leading space.
    	devise.setText(" (" + LMBPriceDisplay.getDisplayableTextDevise() + ")");
    	// The total comes from getTTCSumAmt(true), the same call the waiting-tickets list uses for
    	// its amounts.
    	total.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(doc.getTTCSumAmt(true)));
    }

    
    /**
     * 
     * Module d'affichage des TVA.
     * 
     */
    private void initTvaContenair(){
        
        LinearLayout contenair = (LinearLayout) preview.findViewById(R.id.preview_tva_contenair);
        contenair.removeAllViews();

        // Index i becomes the displayed code i + 1, which matches the codes put on item lines.
        for (int i = 0; i < tvas.size(); i++){
    		contenair.addView(generateTvaLine(inflater, doc, tvas.get(i), i));
    	}
    }
    
    
    /**
     * Generation elements tva du module tva.
     */
    private View generateTvaLine(LayoutInflater inflater, LMDocument doc, LMTaxe tax, int i){
        LinearLayout tvaLine;
        if(tabMode) {
        	tvaLine = (LinearLayout)inflater.inflate(R.layout.tab_ticket_preview_tva_line, null, false);
        } else {
            tvaLine = (LinearLayout)inflater.inflate(R.layout.p_ticket_preview_tva_line, null, false);
        }

        TextView code = (TextView) tvaLine.findViewById(R.id.tva_code);
        TextView tx = (TextView) tvaLine.findViewById(R.id.tva_taux);
        TextView base = (TextView) tvaLine.findViewById(R.id.tva_base);
        TextView amt = (TextView) tvaLine.findViewById(R.id.tva_amt);
        
        code.setText("" + (i + 1));
        // The rate is the text of ref_taxe after its first three characters, parsed as a decimal;
        // e.g. a remainder of 5.5 prints 5.5%. A shorter or non-numeric value throws here.
        tx.setText(new BigDecimal(tax.getDataAsString("ref_taxe").substring(3)).toPlainString() + "%");
        // The base excluding tax is computed per VAT by Maths, while the tax amount is read from
        // the entry's mt_taxe field.
        base.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(Maths.getBaseHtForTVA(doc, tax)));
        amt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(tax.getDataAsBigDecimal("mt_taxe")));
        return tvaLine;
    }
    
    
    /**
     * 
     * Module d'affichage des moyen de paiment.
     * 
     */
    private void initPaymentContenair(){
    	
    	LinearLayout contenair = (LinearLayout) preview.findViewById(R.id.preview_payment_contenair);
        contenair.removeAllViews();
        
    	// One row is added per recorded payment; with no payments the section stays empty.
    	for(LMBPayMethAbs payment : doc.getPayments().getPaymentsList()){
    		
    		LinearLayout payLine;
    		if(tabMode) {
    			payLine = (LinearLayout)inflater.inflate(R.layout.tab_preview_paymeth_line, null, false);
    		} else {
    			payLine = (LinearLayout)inflater.inflate(R.layout.p_preview_paymeth_line, null, false);
    		}
    		
    		TextView payMeth = (TextView) payLine.findViewById(R.id.pay_meth);
    		TextView payAmt = (TextView) payLine.findViewById(R.id.pay_amt);
    		
    		payMeth.setText(payment.getPayMethName(activity));
    		payAmt.setText(LMBPriceDisplay.getDisplayablePriceWithDevise(payment.getAmount()));
    		contenair.addView(payLine);
    	}
    	
    }
    
    
}
