/*
 * Turns one sales document into a byte array of ESC/POS printer commands for a receipt-style
 * ticket. getRawCmds is the single entry point: the withPrice flag picks a priced or an unpriced
 * layout, and for priced output the current license picks between two layouts, while the unpriced
 * layout omits all amounts. Each builder appends to a ByteArrayOutputStream in print order: reset
 * and init commands, logo, company header, document title and info block, line table, then (when
 * priced) totals, taxes, payments and loyalty points, followed by a barcode of the document
 * reference, signature, footer note, a spacer image and a full cut. Company data is read through
 * MappingManager variables, and the shared static date formatter parses the validation date.
 */
package fr.zalritia.core.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.RoverCashLicense;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.printer.bitmap.BarcodeUtils;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.utils.PrinterCommands;
import fr.zalritia.core.printer.utils.PrinterUtils;
import fr.zalritia.datas.LMBLog;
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
import fr.zalritia.datas.model.payment.LMBPayMeth;
import fr.zalritia.datas.model.payment.LMCard;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import qz.ImageWrapper;
import qz.LanguageType;

/**
 * Holds one document plus rendering flags; nothing is cached between calls, so each getRawCmds
 * call rebuilds the whole byte sequence from the document's current data and the current
 * configuration.
 */
public class DocumentWrapper implements Printable {

    /**
     * Static, so one parser instance is shared by every DocumentWrapper; all three layouts use it
     * to read the "date_validation" string of the document.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();

    private LMDocument document;
    /**
     * Set once at construction; true routes getRawCmds to the priced layouts, false to the
     * quantity-only layout.
     */
    private boolean withPrice;
    /**
     * Passed to every ImageWrapper except the first signature image of the RC layout, so logo,
     * barcode, signature and spacer images follow the same density setting.
     */
    private boolean doubleDensity;
    /**
     * Read only by the two priced layouts, which append the cash drawer command after the cut; the
     * unpriced layout never writes it.
     */
    private boolean openChasier;
    private Context context;

    /**
     * Sets doubleDensity and openChasier to false by chaining through the four-argument
     * constructor.
     */
    public DocumentWrapper(Context context, LMDocument doc, boolean price) {
        this(context, doc, price, false);
    }

    /**
     * Keeps openChasier false; call setOpenChasier afterwards to enable the drawer command.
     */
    public DocumentWrapper(Context context, LMDocument doc, boolean price, boolean doubleDensity) {
        this(context, doc, price, doubleDensity, false);
    }

    /**
     * The context is only used for status and payment method names (getDisplayableStatus,
     * getPayMethName); resource strings come from CommonsCore instead.
     */
    public DocumentWrapper(Context context, LMDocument doc, boolean price, boolean doubleDensity, boolean openChasier) {
        this.context = context;
        this.withPrice = price;
        this.document = doc;
        this.doubleDensity = doubleDensity;
        this.openChasier = openChasier;
    }

    /**
     * One-way switch with no way to clear it, so once set, every later getRawCmds call that takes
     * a priced layout ends with the drawer command.
     */
    public void setOpenChasier() {
        this.openChasier = true;
    }

    /**
     * Printable entry point; returns a fresh array on each call. The priced layouts return an
     * empty array if any step throws, while the unpriced layout returns whatever bytes were
     * written before the failure.
     */
    @Override
    public byte[] getRawCmds() {
        byte[] cmds;
        if (withPrice) {
            cmds = printWithPrice();
        } else {
            cmds = printWithoutPrice();
        }

        return cmds;
    }


    /**
     * Leaves every field at its default: document null, context null and all flags false, so
     * getRawCmds takes the unpriced path.
     */
    public DocumentWrapper() {
    }


    /**
     * Priced layout used when the license reports Genius. Line amounts sit in three columns
     * (designation, quantity, total) and each tax appears as a single label and amount row under
     * the total; the cashier line shows the configured CAISSE_LIBELLE value. Any exception
     * anywhere in the build, including a date parse failure or a short tax reference, is logged
     * and turns the whole result into an empty array.
     */
    private byte[] printWithPriceGeniusFormat() {
        byte[] msg;

        document.getContentValues();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {

            MappingManager mm = new MappingManager();
            Bitmap logo = RoverCashConfig.Profiles.getCompanyLogo();
            String companyName = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
            String companyAddress = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
            String companyCP = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
            String companyCity = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
            String companyCountry = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
            String companyEmail = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
            String companyPhone = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
            String companyWebsite = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
            String endingMessage = new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE);
            // The raw reset and character set commands go first, then the EscPos init and French
            // text mode, so later alignment commands apply to a freshly initialised printer.
            outputStream.write(PrinterCommands.RESET_CONFIG);
            outputStream.write(PrinterCommands.SET_INTER_FRANCE);
            /**Init*/
            outputStream.write(EscPos.init().getBytes());
            outputStream.write(EscPos.textFrance().getBytes());
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Logo*/
            if (logo == null) {
                // A second lookup is made when the first returned null; if it still yields null
                // the logo block is skipped and only the blank lines below are printed.
                logo = RoverCashConfig.Profiles.getCompanyLogo();
            }

            // The logo is centred and rendered as an ESC/P image with dot density 33.
            if (logo != null) {
                ImageWrapper imgWrapper = new ImageWrapper(logo, LanguageType.ESCP, doubleDensity);
                imgWrapper.setDotDensity(33);
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(imgWrapper.getImageCommand());
            }

            // Each company field below is printed only when it is non-blank and not the literal
            // text "null" (compared ignoring case), which keeps empty or unset configuration
            // values off the ticket.
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Entête*/
            if (StringUtils.isNotBlank(companyName) && !StringUtils.equalsIgnoreCase("null", companyName)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyName).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyAddress) && !StringUtils.equalsIgnoreCase("null", companyAddress)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyAddress).getBytes());
                outputStream.write(0x0A);
            }
            // The postal code is followed by a space but no line feed, so it shares one line with
            // city and country below, for example "75001 Paris France".
            if (StringUtils.isNotBlank(companyCP) && !StringUtils.equalsIgnoreCase("null", companyCP)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyCP).getBytes());
                outputStream.write((" ").getBytes());
            }
            // The check runs on the concatenation of city and country, so the block is entered
            // when at least one part has text; each part is then written only if it is non-blank,
            // with a single space between them.
            if (StringUtils.isNotBlank(companyCity + companyCountry) && !StringUtils.equalsIgnoreCase("null", companyCity + companyCountry)) {
                if (StringUtils.isNotBlank(companyCity)) {
                    outputStream.write(StringUtils.stripAccents(companyCity).getBytes());
                }
                outputStream.write((" ").getBytes());
                if (StringUtils.isNotBlank(companyCountry)) {
                    outputStream.write(StringUtils.stripAccents(companyCountry).getBytes());
                }
            }
            // Two line feeds close the address line whether or not any address part was printed.
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            if (StringUtils.isNotBlank(companyPhone) && !StringUtils.equalsIgnoreCase("null", companyPhone)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyPhone).getBytes());
                outputStream.write(0x0A);
            }

            if (StringUtils.isNotBlank(companyEmail) && !StringUtils.equalsIgnoreCase("null", companyEmail)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyEmail).getBytes());
                outputStream.write(0x0A);
            }
            // Here the exclusion uses String.matches, a case-sensitive whole-string regex match,
            // so "NULL" would be printed while the other fields reject it in any letter case.
            if (StringUtils.isNotBlank(companyWebsite) && !companyWebsite.matches("null")) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyWebsite).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);

            /**Header doccument*/
            outputStream.write(EscPos.textCenter().getBytes());
            // The title follows the first matching instanceof test in this order; a document of
            // any other type gets no title line.
            if (document instanceof LMDevis) {
                outputStream.write("DEVIS".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMCommande) {
                outputStream.write("COMMANDE".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMBlc) {
                outputStream.write("BON DE PREPARATION".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMVente) {
                outputStream.write("VENTE AU COMPTOIR".getBytes());
                outputStream.write(0x0A);
            }

            outputStream.write(EscPos.textLeft().getBytes());
            // date_validation must parse with the shared request formatter; a ParseException ends
            // the build and the method returns an empty array.
            Date d = formatter.parse(document.getDataAsString("date_validation"));
            String date = LMBDateDisplay.getDisplayableDate(d);
            String heureFact = LMBDateDisplay.getDisplayableTime(d, true);

            // These four strings are built before any of them is written so that their lengths can
            // drive the shared indentation below.
            String txtDate = CommonsCore.getResourceString(R.string.write_date) + " " + date + " " + heureFact;
            String txtCaisse = CommonsCore.getResourceString(R.string.write_caisse) + " " + new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
            String txtVendeur = "";
            // The seller line only appears when more than one seller exists; otherwise txtVendeur
            // stays empty and adds nothing to the width calculation.
            if(ListVendeursHolder.getInstance().getList().size() > 1){
                txtVendeur = CommonsCore.getResourceString(R.string.write_vendeur) + " " + StringUtils.stripAccents(document.getVendeur().getDataAsString("pseudo"));
            }

            String txtClient = CommonsCore.getResourceString(R.string.write_client) + " " + StringUtils.stripAccents(document.getClient().getDataAsString("nom_complet"));

            // Longest of the four info lines; the block is indented as a whole so the lines stay
            // left-aligned with each other rather than each being centred.
            int maxLengthTxt = Math.max(txtDate.length(), Math.max(txtCaisse.length(), Math.max(txtVendeur.length(), txtClient.length())));
            int lineLengthPrinter = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
            // Half the leftover width, by integer division. Example: a line length of 48 and a
            // longest text of 29 gives (48 - 29) / 2 = 9. If the text is longer than the line the
            // result is negative and the loop below adds nothing.
            int nbEspace = (lineLengthPrinter - maxLengthTxt) / 2;

            // Four fixed spaces always come on top of nbEspace, so with the example above each
            // info line starts with 13 spaces; the prefix is never shorter than four spaces.
            String npTxt = "    ";
            for (int i = 0; i < nbEspace; i++) {
                npTxt += " ";
            }

            outputStream.write((npTxt + txtDate).getBytes());
            outputStream.write(0x0A);

            outputStream.write((npTxt + txtCaisse).getBytes());
            outputStream.write(0x0A);
            if(ListVendeursHolder.getInstance().getList().size() > 1) {
                outputStream.write((npTxt + txtVendeur).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write((npTxt + txtClient).getBytes());
            outputStream.write(0x0A);
            // Counter sales carry no status line; every other document type shows its displayable
            // status.
            if (!(document instanceof LMVente)) {
                outputStream.write((npTxt + CommonsCore.getResourceString(R.string.write_statut) + " " + StringUtils.stripAccents(document.getDisplayableStatus(context))).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            outputStream.write(EscPos.textLeft().getBytes());
            /**Entète table des article*/
            outputStream.write(EscPos.textCenter().getBytes());
            // Column titles use the same three-column justify call as each standard line, so the
            // headers line up with the amounts below.
            outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.write_designation), CommonsCore.getResourceString(R.string.write_qte), CommonsCore.getResourceString(R.string.write_TOTAL)).getBytes());

            /**Table des article*/
            List<LMBDocLine> items = document.getDocLines();
            // Only LMBDocLineInfo and LMBDocLineStandard produce output; lines of any other
            // subtype are skipped without a line feed.
            int size = items.size();
            for (int i = 0; i < size; i++) {
                LMBDocLine item = items.get(i);
                // Free-text lines are centred and accent-stripped, with no quantity or amount
                // columns.
                if (item instanceof LMBDocLineInfo) {
                    outputStream.write(0x0A);
                    outputStream.write(EscPos.textCenter().getBytes());
                    outputStream.write(StringUtils.stripAccents(((LMBDocLineInfo) item).getInformation()).getBytes());
                } else if (item instanceof LMBDocLineStandard) {
                    outputStream.write(0x0A);
                    LMBDocLineStandard itemStandard = (LMBDocLineStandard) item;
                    // The line amount is delegated to Maths.getSumOf with the tax-inclusive unit
                    // price, the quantity and the discount amount (getRemiseAmt called with
                    // false).
                    BigDecimal montantTTC = Maths.getSumOf(itemStandard.getPuTtc(), itemStandard.getQuantity(), itemStandard.getRemise().getRemiseAmt(false));
                    String lib = itemStandard.getArticle().getDataAsString("lib");
                    float qte = itemStandard.getQuantity();
                    outputStream.write(EscPos.textCenter().getBytes());
                    // The line amount is printed with toPlainString and no rescaling, so its
                    // number of decimals is whatever Maths.getSumOf produced, unlike the document
                    // total below.
                    outputStream.write(PrinterUtils.justify(StringUtils.stripAccents(lib), DisplayUtils.formatFloat(qte), montantTTC.toPlainString()).getBytes());
                }
            }
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            outputStream.write(EscPos.textLeft().getBytes());

            /**Total et TVA*/
            BigDecimal montantTotalTTC = document.getDataAsBigDecimal("montant_ttc").setScale(2, RoundingMode.HALF_UP);
            outputStream.write(EscPos.textCenter().getBytes());
            // The document total comes from the stored montant_ttc, rounded to two decimals
            // HALF_UP, e.g. 12.345 becomes 12.35; it is not recomputed from the printed line
            // amounts.
            outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.write_total_ttc), montantTotalTTC.toPlainString()).getBytes());
            // One row per entry returned for this document, each showing the tax label and its
            // mt_taxe amount.
            List<LMTaxe> tvas = Maths.getTVAsAmountsForDocument(document);
            for (LMTaxe tva : tvas) {
                outputStream.write(0x0A);
                outputStream.write(EscPos.textCenter().getBytes());
                // The label splits ref_taxe after its third character, inserts a space and appends
                // "%"; a ref_taxe shorter than three characters throws here and the whole ticket
                // comes back empty.
                outputStream.write(PrinterUtils.justify(
                        tva.getDataAsString("ref_taxe").substring(0, 3) + " "  + tva.getDataAsString("ref_taxe").substring(3) + "%",
                        tva.getDataAsBigDecimal("mt_taxe").toPlainString()).getBytes());
            }

            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(EscPos.textLeft().getBytes());

            /**Modes de regelement*/
            for (LMBPayMeth paymentMethod : document.getPayments().getPaymentsList()) {
                // The payment label starts as the method's display name resolved with the context.
                String ref = paymentMethod.getPayMethName(context);
                // For reglement mode 2 with a name of at least 15 characters, the first 15
                // characters are replaced by the card resource label. Example: a 19-character name
                // keeps its last 4 characters after that label; a shorter name is printed
                // unchanged.
                if (paymentMethod.getIdReglementMode() == 2) {
                    if (ref.length() >= 15) {
                        String num = ref.substring(15);
                        ref = CommonsCore.getResourceString(R.string.write_cb)+" " + num;
                    }
                }

                BigDecimal montant = paymentMethod.getAmount();
                // Card payments whose amount converts to a zero float are skipped. The comparison
                // goes through float, so a card amount like 0.001 is not zero and still prints,
                // showing 0.00 after rounding.
                if (paymentMethod instanceof LMCard && BigDecimal.ZERO.equals(new BigDecimal(montant.floatValue()))) {
                    continue;
                }
                outputStream.write(0x0A);
                // Payment amounts are rounded to two decimals HALF_UP before printing.
                outputStream.write(PrinterUtils.justify(StringUtils.stripAccents(ref), montant.setScale(2, RoundingMode.HALF_UP).toPlainString()).getBytes());
            }

            /**Fidelité*/
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            // The points lines need both fidelity management on the document and a client whose
            // key value is not -1; the first line shows the points from this document, the second
            // the client's stored solde_points_fidelite balance.
            if (document.hasFidelityManagement()) {
                if (document.getClient().getKeyValue() != -1) {
                    outputStream.write((CommonsCore.getResourceString(R.string.write_total_point)+" ").getBytes());
                    outputStream.write(DisplayUtils.formatFloat(document.getSumPtsFidelite()).getBytes());
                    outputStream.write((CommonsCore.getResourceString(R.string.write_pts)).getBytes());
                    outputStream.write(0x0A);

                    outputStream.write((CommonsCore.getResourceString(R.string.write_fidelite)+ " ").getBytes());
                    outputStream.write(DisplayUtils.formatFloat(document.getClient().getDataAsFloat("solde_points_fidelite")).getBytes());
                    outputStream.write((CommonsCore.getResourceString(R.string.write_pts)).getBytes());
                    outputStream.write(0x0A);
                }
            }

            /**Carré de barre code pour inpression*/
            outputStream.write(EscPos.textCenter().getBytes());
            // The reference is encoded as a CODE_128 barcode bitmap at 80 by 50 and printed
            // centred, then repeated as plain text beneath so it can be read without a scanner.
            Bitmap btp = BarcodeUtils.createBarCode(document.getReference(), BarcodeFormat.CODE_128, 80, 50);
            ImageWrapper wrapper1 = new ImageWrapper(btp, LanguageType.ESCP, doubleDensity);
            wrapper1.setDotDensity(33);

            outputStream.write(wrapper1.getImageCommand());
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(document.getReference().getBytes());
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());

            /**Signature*/
            if (document.hasAttachedSignature()) {
                // The attached signature is printed without setting a dot density, unlike the logo
                // and barcode.
                ImageWrapper signatureWrapper = new ImageWrapper(document.getAttachedSignature(), LanguageType.ESCP, doubleDensity);
                outputStream.write(signatureWrapper.getImageCommand());
            }
            outputStream.write(0x0A);
            outputStream.write(0x0A);

            /**Message pied page*/
            if (StringUtils.isNotBlank(endingMessage)) {
                // The footer note is the COMPANY_NOTE variable, centred after one line feed; blank
                // or null values print nothing.
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(0x0A);
                outputStream.write(StringUtils.stripAccents(endingMessage).getBytes());
            }

            /**Espacement pour déchirage*/
            Bitmap space = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            // A new 20 by 20 ARGB bitmap, with nothing drawn on it, is sent as an image before the
            // cut to add a blank block below the footer.
            outputStream.write(new ImageWrapper(space, LanguageType.ESCP, doubleDensity).getImageCommand());

            /**déchirage*/
            outputStream.write(EscPos.cutFull().getBytes());
            // The drawer command follows the cut, so it is sent only after the ticket content is
            // complete.
            if (openChasier) {
                outputStream.write(EscPos.openCashier().getBytes());
            }
            // The array is taken before close; closing a ByteArrayOutputStream has no effect on
            // the data already collected.
            msg = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e) {
            // Any failure is logged and replaced by an empty array, so callers get either a
            // complete ticket or nothing.
            LMBLog.exception("Exception", e.getMessage(), e);
            msg = new byte[0];
        }
        return msg;
    }

    /**
     * Priced layout used when the license is not Genius. It shares the header, payment and loyalty
     * steps with the Genius layout but adds a tax-code column to each line, prints a separate tax
     * table with base and tax amounts, and takes the cashier label from the current caisse's
     * type_caisse. Failures here also yield an empty array.
     */
    private byte[] printWithPriceRCFormat() {
        byte[] msg;

        document.getContentValues();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            // The company header, title and info-block steps below behave as in
            // printWithPriceGeniusFormat, including the "null" filters and the indentation rule;
            // only the cashier text differs.
            MappingManager mm = new MappingManager();
            Bitmap logo = RoverCashConfig.Profiles.getCompanyLogo();
            String companyName = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
            String companyAddress = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
            String companyCP = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
            String companyCity = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
            String companyCountry = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
            String companyEmail = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
            String companyPhone = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
            String companyWebsite = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
            String endingMessage = new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE);
            outputStream.write(PrinterCommands.RESET_CONFIG);
            outputStream.write(PrinterCommands.SET_INTER_FRANCE);
            /**Init*/
            outputStream.write(EscPos.init().getBytes());
            outputStream.write(EscPos.textFrance().getBytes());
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Logo*/
            if (logo == null) {
                logo = RoverCashConfig.Profiles.getCompanyLogo();
            }

            if (logo != null) {
                ImageWrapper imgWrapper = new ImageWrapper(logo, LanguageType.ESCP, doubleDensity);
                imgWrapper.setDotDensity(33);
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(imgWrapper.getImageCommand());
            }

            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Entête*/
            if (StringUtils.isNotBlank(companyName) && !StringUtils.equalsIgnoreCase("null", companyName)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyName).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyAddress) && !StringUtils.equalsIgnoreCase("null", companyAddress)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyAddress).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyCP) && !StringUtils.equalsIgnoreCase("null", companyCP)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyCP).getBytes());
                outputStream.write((" ").getBytes());
            }
            if (StringUtils.isNotBlank(companyCity + companyCountry) && !StringUtils.equalsIgnoreCase("null", companyCity + companyCountry)) {
                if (StringUtils.isNotBlank(companyCity)) {
                    outputStream.write(StringUtils.stripAccents(companyCity).getBytes());
                }
                outputStream.write((" ").getBytes());
                if (StringUtils.isNotBlank(companyCountry)) {
                    outputStream.write(StringUtils.stripAccents(companyCountry).getBytes());
                }
            }
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            if (StringUtils.isNotBlank(companyPhone) && !StringUtils.equalsIgnoreCase("null", companyPhone)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyPhone).getBytes());
                outputStream.write(0x0A);
            }

            if (StringUtils.isNotBlank(companyEmail) && !StringUtils.equalsIgnoreCase("null", companyEmail)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyEmail).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyWebsite) && !companyWebsite.matches("null")) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyWebsite).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);

            /**Header doccument*/
            outputStream.write(EscPos.textCenter().getBytes());
            if (document instanceof LMDevis) {
                outputStream.write("DEVIS".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMCommande) {
                outputStream.write("COMMANDE".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMBlc) {
                outputStream.write("BON DE PREPARATION".getBytes());
                outputStream.write(0x0A);
            } else if (document instanceof LMVente) {
                outputStream.write("VENTE AU COMPTOIR".getBytes());
                outputStream.write(0x0A);
            }

            outputStream.write(EscPos.textLeft().getBytes());
            Date d = formatter.parse(document.getDataAsString("date_validation"));
            String date = LMBDateDisplay.getDisplayableDate(d);
            String heureFact = LMBDateDisplay.getDisplayableTime(d, true);

            String txtDate = CommonsCore.getResourceString(R.string.write_date) + " " + date + " " + heureFact;
            // The cashier name here is the type_caisse field of the current ListCaissesHolder
            // entry rather than the CAISSE_LIBELLE variable.
            String txtCaisse = CommonsCore.getResourceString(R.string.write_caisse)+" " + StringUtils.stripAccents(ListCaissesHolder.getInstance().getCurrent().getDataAsString("type_caisse"));
            String txtVendeur = "";
            if(ListVendeursHolder.getInstance().getList().size() > 1){
                txtVendeur = CommonsCore.getResourceString(R.string.write_vendeur) + " " + StringUtils.stripAccents(document.getVendeur().getDataAsString("pseudo"));
            }

            String txtClient = CommonsCore.getResourceString(R.string.write_client) + " " + StringUtils.stripAccents(document.getClient().getDataAsString("nom_complet"));

            int maxLengthTxt = Math.max(txtDate.length(), Math.max(txtCaisse.length(), Math.max(txtVendeur.length(), txtClient.length())));
            int lineLengthPrinter = new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH).intValue();
            int nbEspace = (lineLengthPrinter - maxLengthTxt) / 2;

            String npTxt = "    ";
            for (int i = 0; i < nbEspace; i++) {
                npTxt += " ";
            }

            outputStream.write((npTxt + txtDate).getBytes());
            outputStream.write(0x0A);

            outputStream.write((npTxt + txtCaisse).getBytes());
            outputStream.write(0x0A);
            if(ListVendeursHolder.getInstance().getList().size() > 1) {
                outputStream.write((npTxt + txtVendeur).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write((npTxt + txtClient).getBytes());
            outputStream.write(0x0A);
            if (!(document instanceof LMVente)) {
                outputStream.write((npTxt + CommonsCore.getResourceString(R.string.write_statut) + " " + StringUtils.stripAccents(document.getDisplayableStatus(context))).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            outputStream.write(EscPos.textLeft().getBytes());
            /**Entète table des article*/
            outputStream.write(EscPos.textCenter().getBytes());
            // The fourth column "Tx" holds the tax code that links each line to a row of the tax
            // table printed after the total.
            outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.write_designation), CommonsCore.getResourceString(R.string.write_qte), CommonsCore.getResourceString(R.string.write_TOTAL), "Tx").getBytes());

            /**Table des article*/
            List<LMBDocLine> items = document.getDocLines();
            int size = items.size();

            // The tax list is fetched once before the loop because both the per-line codes and the
            // later table index into this same list, which keeps codes and table rows consistent.
            List<LMTaxe> tvas = Maths.getTVAsAmountsForDocument(document);
            for (int i = 0; i < size; i++) {
                LMBDocLine item = items.get(i);
                if (item instanceof LMBDocLineInfo) {
                    outputStream.write(0x0A);
                    outputStream.write(EscPos.textCenter().getBytes());
                    outputStream.write(StringUtils.stripAccents(((LMBDocLineInfo) item).getInformation()).getBytes());
                } else if (item instanceof LMBDocLineStandard) {
                    outputStream.write(0x0A);
                    LMBDocLineStandard itemStandard = (LMBDocLineStandard) item;

                    String ref = "";
                    // A line without a tax leaves ref empty, so its Tx column is blank.
                    LMTaxe docLineTva = itemStandard.getTva();
                    if (docLineTva != null) {
                        int index = -1;
                        // Every tax is compared and the last one for which isSameAs is true wins;
                        // its position is then looked up with indexOf, which returns the first
                        // entry equal to that object.
                        for (LMTaxe tva : tvas) {
                            if (tva.isSameAs(docLineTva)) {
                                index = tvas.indexOf(tva);
                            }
                        }
                        // Codes are 1-based. Example: with taxes [A, B] and a line taxed like B,
                        // index is 1 and the column shows "2"; no match leaves it blank.
                        if (index != -1) {
                            ref = String.valueOf(index + 1);
                        }
                    }

                    BigDecimal montantTTC = Maths.getSumOf(itemStandard.getPuTtc(), itemStandard.getQuantity(), itemStandard.getRemise().getRemiseAmt(false));
                    String lib = itemStandard.getArticle().getDataAsString("lib");
                    float qte = itemStandard.getQuantity();
                    outputStream.write(EscPos.textCenter().getBytes());
                    outputStream.write(PrinterUtils.justify(StringUtils.stripAccents(lib), DisplayUtils.formatFloat(qte), montantTTC.toPlainString(), ref).getBytes());
                }
            }
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            outputStream.write(EscPos.textLeft().getBytes());

            /**Total et TVA*/
            BigDecimal montantTotalTTC = document.getDataAsBigDecimal("montant_ttc").setScale(2, RoundingMode.HALF_UP);
            outputStream.write(EscPos.textCenter().getBytes());
            // Same total rule as the Genius layout: the stored montant_ttc rounded HALF_UP to two
            // decimals.
            outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.write_total_ttc), montantTotalTTC.toPlainString()).getBytes());
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);

            // Tax table header; its rows use justifyTva too, so the four columns align with these
            // titles.
            outputStream.write(PrinterUtils.justifyTva("Code", "Taux", "Base HT", "Montant TVA").getBytes());
            for (int i = 0; i < tvas.size(); i++) {
                outputStream.write(0x0A);
                outputStream.write(EscPos.textCenter().getBytes());
                // Row i shows code i + 1 (matching the Tx column), the rate taken from ref_taxe
                // after its third character plus "%", the base from Maths.getBaseHtForTVA and the
                // mt_taxe amount, both amounts formatted by LMBPriceDisplay.
                outputStream.write(PrinterUtils.justifyTva(String.valueOf(i + 1),
                        tvas.get(i).getDataAsString("ref_taxe").substring(3) + "%",
                        LMBPriceDisplay.getDisplayableSimplePrice(Maths.getBaseHtForTVA(document, tvas.get(i))),
                        LMBPriceDisplay.getDisplayableSimplePrice(tvas.get(i).getDataAsBigDecimal("mt_taxe"))).getBytes());
            }

            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(EscPos.textLeft().getBytes());

            /**Modes de regelement*/
            for (LMBPayMeth paymentMethod : document.getPayments().getPaymentsList()) {
                String ref = paymentMethod.getPayMethName(context);
                // Same card label rule and zero-card skip as in the Genius layout.
                if (paymentMethod.getIdReglementMode() == 2) {
                    if (ref.length() >= 15) {
                        String num = ref.substring(15);
                        ref = CommonsCore.getResourceString(R.string.write_cb)+" " + num;
                    }
                }

                BigDecimal montant = paymentMethod.getAmount();
                if (paymentMethod instanceof LMCard && BigDecimal.ZERO.equals(new BigDecimal(montant.floatValue()))) {
                    continue;
                }
                outputStream.write(0x0A);
                outputStream.write(PrinterUtils.justify(StringUtils.stripAccents(ref), montant.setScale(2, RoundingMode.HALF_UP).toPlainString()).getBytes());
            }

            /**Fidelité*/
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            // Same loyalty conditions as in the Genius layout.
            if (document.hasFidelityManagement()) {
                if (document.getClient().getKeyValue() != -1) {
                    outputStream.write((CommonsCore.getResourceString(R.string.write_total_point)+" ").getBytes());
                    outputStream.write(DisplayUtils.formatFloat(document.getSumPtsFidelite()).getBytes());
                    outputStream.write((CommonsCore.getResourceString(R.string.write_pts)).getBytes());
                    outputStream.write(0x0A);

                    outputStream.write((CommonsCore.getResourceString(R.string.write_fidelite)+" ").getBytes());
                    outputStream.write(DisplayUtils.formatFloat(document.getClient().getDataAsFloat("solde_points_fidelite")).getBytes());
                    outputStream.write((CommonsCore.getResourceString(R.string.write_pts)).getBytes());
                    outputStream.write(0x0A);
                }
            }

            /**Carré de barre code pour inpression*/
            outputStream.write(EscPos.textCenter().getBytes());
            // Barcode and reference text are built as in the Genius layout; the line feeds after
            // the reference come after the optional signature block below.
            Bitmap btp = BarcodeUtils.createBarCode(document.getReference(), BarcodeFormat.CODE_128, 80, 50);
            ImageWrapper wrapper1 = new ImageWrapper(btp, LanguageType.ESCP, doubleDensity);
            wrapper1.setDotDensity(33);
            outputStream.write(wrapper1.getImageCommand());
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(document.getReference().getBytes());

            // This signature image uses the two-argument ImageWrapper constructor, so
            // doubleDensity is not passed, and its dot density is set to 33; two line feeds
            // separate it from the reference text.
            if (document.hasAttachedSignature()) {
                outputStream.write(0x0A);
                outputStream.write(0x0A);
                Bitmap signature = document.getAttachedSignature();
                ImageWrapper signatureWrapper = new ImageWrapper(signature, LanguageType.ESCP);
                signatureWrapper.setDotDensity(33);
                outputStream.write(signatureWrapper.getImageCommand());
            }

            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());

            // This block passes the doubleDensity flag and sets no explicit dot density, the same
            // way the Genius layout prints its signature.
            if (document.hasAttachedSignature()) {
                ImageWrapper signatureWrapper = new ImageWrapper(document.getAttachedSignature(), LanguageType.ESCP, doubleDensity);
                outputStream.write(signatureWrapper.getImageCommand());
            }

            outputStream.write(0x0A);
            outputStream.write(0x0A);

            /**Message pied page*/
            if (StringUtils.isNotBlank(endingMessage)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(0x0A);
                outputStream.write(StringUtils.stripAccents(endingMessage).getBytes());
            }

            /**Espacement pour déchirage*/
            outputStream.write(0x0A);
            // Two extra line feeds plus a smaller 10 by 10 blank bitmap make up the space before
            // the cut in this layout.
            outputStream.write(0x0A);

            Bitmap space = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            outputStream.write(new ImageWrapper(space, LanguageType.ESCP, doubleDensity).getImageCommand());

            /**déchirage*/
            outputStream.write(EscPos.cutFull().getBytes());
            // Drawer opening follows the cut, as in the Genius layout.
            if (openChasier) {
                outputStream.write(EscPos.openCashier().getBytes());
            }
            msg = outputStream.toByteArray();
            outputStream.close();
        } catch (Exception e) {
            // Same all-or-nothing rule: any failure gives an empty array.
            LMBLog.exception("Exception", e.getMessage(), e);
            msg = new byte[0];
        }
        return msg;
    }

    /**
     * Splits priced printing by license: Genius licenses get the three-column layout, all others
     * the layout with tax codes and a tax table.
     */
    private byte[] printWithPrice() {
        // The license is read on every call, so a license change takes effect on the next
        // getRawCmds without recreating the wrapper.
        if (RoverCashLicense.getCurrentLicense().isGenius()) {
            return printWithPriceGeniusFormat();
        } else {
            return printWithPriceRCFormat();
        }
    }

    /**
     * Unpriced layout: company header, info block and a designation and quantity table, then
     * barcode, signature and footer, with no amounts, taxes, payments or loyalty points and never
     * a drawer command. Unlike the priced layouts, an exception does not discard output: the bytes
     * written up to the failure are returned.
     */
    private byte[] printWithoutPrice() {
        document.getContentValues();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            MappingManager mm = new MappingManager();
            Bitmap logo = RoverCashConfig.Profiles.getCompanyLogo();
            String companyName = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
            String companyAddress = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
            String companyCP = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
            String companyCity = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
            String companyCountry = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
            String companyEmail = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
            String companyPhone = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
            String companyWebsite = mm.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
            String endingMessage = new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE);
            // The date is parsed before any byte is written, so a parse failure returns an empty
            // array here even though this method keeps partial output for later failures.
            Date d = formatter.parse(document.getDataAsString("date_validation"));
            String date = LMBDateDisplay.getDisplayableDate(d);
            String heureFact = LMBDateDisplay.getDisplayableTime(d, true);

            outputStream.write(PrinterCommands.RESET_CONFIG);
            outputStream.write(PrinterCommands.SET_INTER_FRANCE);
            /**Init*/
            outputStream.write(EscPos.init().getBytes());

            outputStream.write(EscPos.textFrance().getBytes());

            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Logo*/
            if (logo == null) {
                logo = RoverCashConfig.Profiles.getCompanyLogo();

            }
            // The logo is written without a preceding centre command, so it uses whatever
            // alignment the init commands left.
            if (logo != null) {
                ImageWrapper lgoWrapper = new ImageWrapper(logo, LanguageType.ESCP, doubleDensity);
                lgoWrapper.setDotDensity(33);
                outputStream.write(lgoWrapper.getImageCommand());
            }

            outputStream.write(0x0A);
            outputStream.write(0x0A);
            /**Entête*/
            if (StringUtils.isNotBlank(companyName) && !StringUtils.equalsIgnoreCase("null", companyName)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyName).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyAddress) && !StringUtils.equalsIgnoreCase("null", companyAddress)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyAddress).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyCP) && !StringUtils.equalsIgnoreCase("null", companyCP)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyCP).getBytes());
                outputStream.write((" ").getBytes());
            }
            // Here city and country are written without the per-part blank checks used in the
            // priced layouts.
            if (StringUtils.isNotBlank(companyCity + companyCountry) && !StringUtils.equalsIgnoreCase("null", companyCity + companyCountry)) {
                outputStream.write(StringUtils.stripAccents(companyCity).getBytes());
                outputStream.write((" ").getBytes());
                outputStream.write(StringUtils.stripAccents(companyCountry).getBytes());
            }
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            if (StringUtils.isNotBlank(companyPhone) && !StringUtils.equalsIgnoreCase("null", companyPhone)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyPhone).getBytes());
                outputStream.write(0x0A);
            }

            if (StringUtils.isNotBlank(companyEmail) && !StringUtils.equalsIgnoreCase("null", companyEmail)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyEmail).getBytes());
                outputStream.write(0x0A);
            }
            if (StringUtils.isNotBlank(companyWebsite) && !companyWebsite.matches("null")) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(StringUtils.stripAccents(companyWebsite).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            // Info lines are written left-aligned with no computed indentation, each label
            // followed by one space and its value.
            outputStream.write(EscPos.textLeft().getBytes());

            /**Infos doc*/
            outputStream.write((CommonsCore.getResourceString(R.string.write_date)+" ").getBytes());
            outputStream.write(date.getBytes());
            outputStream.write(" ".getBytes());
            outputStream.write(heureFact.getBytes());
            outputStream.write(0x0A);
            outputStream.write((CommonsCore.getResourceString(R.string.write_caisse)+" ").getBytes());
            // The cashier name comes from the current caisse's type_caisse, as in the RC layout.
            outputStream.write(StringUtils.stripAccents(ListCaissesHolder.getInstance().getCurrent().getDataAsString("type_caisse")).getBytes());
            outputStream.write(0x0A);
            if(ListVendeursHolder.getInstance().getList().size() > 1) {
                outputStream.write((CommonsCore.getResourceString(R.string.write_vendeur) + " ").getBytes());
                outputStream.write(StringUtils.stripAccents(document.getVendeur().getDataAsString("pseudo")).getBytes());
                outputStream.write(0x0A);
            }
            outputStream.write((CommonsCore.getResourceString(R.string.write_client)+" ").getBytes());
            outputStream.write(StringUtils.stripAccents(document.getClient().getDataAsString("nom_complet")).getBytes());
            outputStream.write(0x0A);
            if (!(document instanceof LMVente)) {
                outputStream.write((CommonsCore.getResourceString(R.string.write_statut)+" ").getBytes());

                outputStream.write(StringUtils.stripAccents(document.getDisplayableStatus(context)).getBytes());
                outputStream.write(0x0A);
            }

            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(PrinterUtils.generateDashLine().getBytes());
            outputStream.write(0x0A);
            // The table header has only designation and quantity columns; nothing in this layout
            // prints a price.
            outputStream.write(EscPos.textLeft().getBytes());
            /**Entète table des article*/
            outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.write_designation), CommonsCore.getResourceString(R.string.write_qte)).getBytes());

            /**Table des article*/
            List<LMBDocLine> items = document.getDocLines();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                LMBDocLine item = items.get(i);
                if (item instanceof LMBDocLineInfo) {
                    outputStream.write(0x0A);
                    // Info lines here are written as they are: not centred and without
                    // stripAccents, unlike in the priced layouts.
                    outputStream.write(((LMBDocLineInfo) item).getInformation().getBytes());
                } else if (item instanceof LMBDocLineStandard) {
                    outputStream.write(0x0A);
                    LMBDocLineStandard itemStandard = (LMBDocLineStandard) item;
                    String lib = itemStandard.getArticle().getDataAsString("lib");
                    float qte = itemStandard.getQuantity();
                    // Standard lines show the accent-stripped article label and the quantity
                    // formatted by DisplayUtils.formatFloat.
                    outputStream.write(PrinterUtils.justify(StringUtils.stripAccents(lib), DisplayUtils.formatFloat(qte)).getBytes());
                }
            }
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());

            /**Carré de barre code pour inpression*/
            Bitmap btp = BarcodeUtils.createBarCode(document.getReference(), BarcodeFormat.CODE_128, 80, 50);
            // Barcode and reference text are produced the same way as in the priced layouts.
            ImageWrapper wrapper1 = new ImageWrapper(btp, LanguageType.ESCP, doubleDensity);
            wrapper1.setDotDensity(33);

            outputStream.write(wrapper1.getImageCommand());
            outputStream.write(EscPos.textCenter().getBytes());
            outputStream.write(document.getReference().getBytes());
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(EscPos.textCenter().getBytes());

            /**Signature*/
            if (document.hasAttachedSignature()) {
                // The signature is printed with the doubleDensity flag and no explicit dot
                // density, directly after the reference block.
                ImageWrapper signatureWrapper = new ImageWrapper(document.getAttachedSignature(), LanguageType.ESCP, doubleDensity);
                outputStream.write(signatureWrapper.getImageCommand());
            }

            /**Message pied page*/
            if (StringUtils.isNotBlank(endingMessage)) {
                outputStream.write(EscPos.textCenter().getBytes());
                outputStream.write(0x0A);
                outputStream.write(StringUtils.stripAccents(endingMessage).getBytes());
            }
            // Alignment is reset to left after the footer, before the spacing that precedes the
            // cut.
            outputStream.write(EscPos.textLeft().getBytes());


            /**Espacement pour déchirage*/
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            outputStream.write(0x0A);
            // Four line feeds plus a 50 by 50 blank bitmap give this layout the largest gap before
            // the cut of the three.
            Bitmap space = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            outputStream.write(new ImageWrapper(space, LanguageType.ESCP, doubleDensity).getImageCommand());


            /**déchirage*/
            outputStream.write(EscPos.cutFull().getBytes());
        } catch (Exception e) {
            // The exception is logged and swallowed; execution falls through to return the partial
            // stream.
            LMBLog.exception("Exception", e.getMessage(), e);
        }


        // Returns everything written up to the end or up to the failure; on success the last
        // command is the full cut.
        return outputStream.toByteArray();


    }

}
