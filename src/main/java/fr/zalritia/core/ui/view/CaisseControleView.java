/*
 * Builds the view of a cash-register check from an LMBCaisseControle: an inflated layout whose
 * text views get a company header, register and seller details, a line-by-line cash count and a
 * summary of totals. The count and the totals are each built as two parallel strings, labels and
 * amounts, written to side-by-side text views. buildComptageInfos fills static running totals that
 * buildTotalInfos then reads, so the two must run in that order within one
 * generateCaisseControleView call, and concurrent calls would share these fields.
 */
package fr.zalritia.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.query.LMBSelect;
import fr.zalritia.core.database.query.LMBSelectById;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaisseControleView {

	/**
	 * These running totals are shared between the count and the summary, and are reset at the
	 * start of each buildComptageInfos.
	 */
	private static BigDecimal tot, totLine;
	private static BigDecimal cardsAmt, cheqsAmt;
	private static int nbCheqs = 0, nbCards = 0;
	private static final char NEW_LINE = '\n';
    private static final char SPACE = ' ';

	public static View generateCaisseControleView(Context context, ViewGroup parent, LMBCaisseControle item) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout viewCaisseControle = (LinearLayout) mInflater.inflate(R.layout.caisse_controle, parent, false);

		TextView headerView = (TextView) viewCaisseControle.findViewById(R.id.header);
		headerView.setText(buildDocumentHeader());

		TextView caisseInfosView = (TextView) viewCaisseControle.findViewById(R.id.caisse_infos);
		caisseInfosView.setText(buildCaisseInfos(item));

		TextView comptageView = (TextView) viewCaisseControle.findViewById(R.id.comptage);
		TextView comptageTotalLigneView = (TextView) viewCaisseControle.findViewById(R.id.comptage_total_ligne);
		// This must come before buildTotalInfos, which reads the totals this call resets and
		// fills.
		comptageView.setText(buildComptageInfos(item,comptageTotalLigneView));

		TextView totalView = (TextView) viewCaisseControle.findViewById(R.id.total);
		TextView totalMontantView = (TextView) viewCaisseControle.findViewById(R.id.total_montant);
		totalView.setText(buildTotalInfos(item,totalMontantView));

		return viewCaisseControle;
	}

	/**
	 * Joins the company fields from configuration, skipping any blank value or the literal text
	 * null. Postal code and city end in a space, so they share the line that the country closes.
	 */
	private static String buildDocumentHeader() {
	    MappingManager manager = new MappingManager();
	    String name = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
	    String address = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
	    String cp = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
	    String city = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
	    String country = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
	    String email = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
	    String tel = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
	    String website = manager.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
	    StringBuilder builder = new StringBuilder();
	    if (StringUtils.isNotBlank(name) && ! name.matches("null")) {
	        builder.append(name);
	        builder.append(NEW_LINE);
	    }
	    if (StringUtils.isNotBlank(address) && ! address.matches("null")) {
	        builder.append(address);
	        builder.append(NEW_LINE);
	    }
	    if (StringUtils.isNotBlank(cp) && ! cp.matches("null")) {
	        builder.append(cp);
	        builder.append(SPACE);
	    }
	    if (StringUtils.isNotBlank(city) && ! city.matches("null")) {
	        builder.append(city);
	        builder.append(SPACE);
	    }
	    if (StringUtils.isNotBlank(country) && ! country.matches("null")) {
	        builder.append(country);
	        builder.append(NEW_LINE);
	    }
	    // This newline is always added, so it splits the address block from the contact lines even
	    // when both are empty.
	    builder.append(NEW_LINE);
	    if (StringUtils.isNotBlank(tel) && ! tel.matches("null")) {
	        builder.append(tel);
	        builder.append(NEW_LINE);
	    }
	    if (StringUtils.isNotBlank(email) && ! email.matches("null")) {
	        builder.append(email);
	        builder.append(NEW_LINE);
	    }
	    if (StringUtils.isNotBlank(website) && ! website.matches("null")) {
	        builder.append(website);
	    }
	    return builder.toString();
	}

	/**
	 * Reads the seller whose key is id_vendeur from the local database to show its pseudo, and
	 * formats the control date as separate date and time lines. The five lines are joined by
	 * newlines, with none after the last.
	 */
	private static String buildCaisseInfos(LMBCaisseControle ctrl) {

	    String date             = ctrl.getDataAsString("date");
	    String displayableDate  = LMBDateDisplay.getDisplayableDate(date);
	    String displayableTime  = LMBDateDisplay.getDisplayableTime(date,true);
	    String caisseLabel      = CommonsCore.getResourceString(R.string.write_caisse);
	    String caisseName       = new MappingManager().getVariableValue(RoverCashConfig.Variables.CAISSE_LIBELLE);
	    String vendeurLabel     = CommonsCore.getResourceString(R.string.write_vendeur);
        LMBSelect select = new LMBSelectById(null, LMBVendeur.class, ctrl.getDataAsLong("id_vendeur"));
        HashMap<String, Object> result = LMBQueryExecutor.rawSelectById(select.toSqliteRequest());
	    LMBVendeur vendeur      = new LMBVendeur(result);

		return StringUtils.join(
			new String[] {
							caisseLabel + SPACE + caisseName,
							vendeurLabel + SPACE + vendeur.getDataAsString("pseudo"),
							CommonsCore.getResourceString(R.string.lmb_caisse_controle_num_controle) + LMBCaisseControle.generateNiceId(ctrl.getKeyValue()),
							CommonsCore.getResourceString(R.string.write_date) + SPACE + displayableDate,
							CommonsCore.getResourceString(R.string.write_heure) + SPACE + displayableTime
						},
			NEW_LINE);
	}

	/**
	 * Fills the labels column, which is returned, and the amounts column, which is written to
	 * comptageTotalLigneView. Each cash entry adds one line to both, keeping them aligned.
	 */
	private static String buildComptageInfos(LMBCaisseControle ctrl,TextView comptageTotalLigneView){

        StringBuilder builder = new StringBuilder();
        StringBuilder builderAmt = new StringBuilder();

        // Scale 2 keeps two decimals in the sums, so a total with no matching entry shows as 0.00.
        tot         = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        cardsAmt    = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        cheqsAmt    = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        nbCards     = 0;
        nbCheqs     = 0;

        builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_comptage));
        builder.append(NEW_LINE);
        // This matches the title line in the labels column, so the amounts start beside the first
        // cash line.
        builderAmt.append(NEW_LINE);

        try {
            // detail_controle holds a JSON array of entries, each with id_reglement_mode, montant
            // and qte.
            JSONArray detailControle = new JSONArrayParcelable(ctrl.getDataAsString("detail_controle"));
            for (int i = 0 ; i < detailControle.length() ; i++) {
                JSONObject detail = detailControle.getJSONObject(i);
                int reglement_mode  = detail.getInt("id_reglement_mode");
                BigDecimal amount   = new BigDecimal(detail.getString("montant")).setScale(2, RoundingMode.HALF_UP);
                // The quantity is rounded to a whole number, so a qte of 2.5 counts as 3.
                BigDecimal qty      = new BigDecimal(detail.getString("qte")).setScale(0, RoundingMode.HALF_UP);

                // 1/7 : espèces (détaillées ligne par ligne), 2/8 : cartes, 3/9 : chèques
                switch (reglement_mode) {
                    case 1:
                    case 7:
                        // For example, amount 20.00 and qty 3 show as 20.00 x 3 beside 60.00, and
                        // add 60.00 to the cash total.
                        totLine = amount.multiply(qty).setScale(2, RoundingMode.HALF_UP);
                        builder.append(NEW_LINE);
                        builder.append(amount.toPlainString());
                        builder.append(" x ");
                        builder.append(qty.toPlainString());
                        builderAmt.append(NEW_LINE);
                        builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(totLine));
                        tot = tot.add(totLine);
                        break;
                    case 2:
                    case 8:
                        // This counts entries, not qty: one entry of 10.00 x 2 gives nbCards 1 and
                        // cardsAmt 20.00.
                        nbCards++;
                        cardsAmt = cardsAmt.add(amount.multiply(qty)).setScale(2, RoundingMode.HALF_UP);
                        break;
                    case 3:
                    case 9:
                        nbCheqs++;
                        cheqsAmt = cheqsAmt.add(amount.multiply(qty)).setScale(2, RoundingMode.HALF_UP);
                        break;
                    // Entries with other modes show nowhere in the view.
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            // A parse failure keeps the lines and totals gathered before it, and the view is still
            // filled.
            e.printStackTrace();
        }
        comptageTotalLigneView.setText(builderAmt.toString());
        return builder.toString();
    }

	/**
	 * Writes the labels as the return value and the amounts to totalMontantView, pairing each
	 * label line with one amount line. The cash total, error, cards and cheques lines always
	 * appear; the float appears only for a closing check, and the note only when it is non-blank.
	 */
	private static String buildTotalInfos(LMBCaisseControle ctrl,TextView totalMontantView){

        StringBuilder builder = new StringBuilder();
        StringBuilder builderAmt = new StringBuilder();

        tot = tot.setScale(2, RoundingMode.HALF_UP);

        builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_especes));
        builder.append(" :");

        builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(tot));

        builder.append(NEW_LINE);
        builderAmt.append(NEW_LINE);

        builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_erreur));
        builder.append(" :");

        // montant_erreur is shown as stored, only rounded to two decimals.
        builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(ctrl.getDataAsBigDecimal("montant_erreur").setScale(2, RoundingMode.HALF_UP)));

        builder.append(NEW_LINE);
        builderAmt.append(NEW_LINE);

        builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_cb));
        // The entry count from buildComptageInfos is appended after the label text and closed with
        // ) :.
        builder.append(nbCards);
        builder.append(") :");

        builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(cardsAmt));

        builder.append(NEW_LINE);
        builderAmt.append(NEW_LINE);

        builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_cheques));
        builder.append(nbCheqs);
        builder.append(") :");

        builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(cheqsAmt));

        // This is a case-insensitive match on fermeture; any other type, or a missing one, shows
        // no float line.
        if (StringUtils.equalsIgnoreCase("fermeture",ctrl.getDataAsString("type_controle"))) {

            builder.append(NEW_LINE);
            builderAmt.append(NEW_LINE);

            builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_fond_caisse));
            builder.append(" :");

            // Unlike the other amounts, the float is shown without first being rounded to two
            // decimals.
            builderAmt.append(LMBPriceDisplay.getDisplayablePriceWithDevise(ctrl.getDataAsBigDecimal("fond_de_caisse")));
        }

        String comment = ctrl.getDataAsString("commentaire");
        if (StringUtils.isNotBlank(comment)) {
            builder.append(NEW_LINE);
            builderAmt.append(NEW_LINE);

            builder.append(CommonsCore.getResourceString(R.string.lmb_caisse_controle_commentaire));
            builder.append(" :");

            // The note goes in the amounts column with its accents removed, on the line beside its
            // label.
            builderAmt.append(StringUtils.stripAccents(comment));
        }

        totalMontantView.setText(builderAmt.toString());
        return builder.toString();
    }
}
