/*
 * Models a control record whose TYPE_CONTROLE is TYPE_CONTROLE_OPENING or TYPE_CONTROLE_CLOSING,
 * keeping every value in the keyed data map inherited from LMBMetaModel. DETAIL_THEORIQUE and
 * DETAIL_CONTROLE hold JSON arrays of lines, each with a "montant" and a "qte". getParams and
 * getDBModel describe what is sent and which columns are stored. getSumOf totals those lines, and
 * getRawCmds turns the record, the company settings, the current caisse and the seller into
 * ESC/POS receipt bytes. Parcel support passes everything through the parent class.
 */
package fr.zalritia.core.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.printer.Printable;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.printer.utils.PrinterCommands;
import fr.zalritia.core.printer.utils.PrinterUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMVendeur;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qz.ImageWrapper;
import qz.LanguageType;

public class LMBCaisseControle extends LMBMetaModel implements Printable
{
	
	/**
	 * Compared case-insensitively with TYPE_CONTROLE in getRawCmds; only this value adds the
	 * FOND_DE_CAISSE line to the receipt.
	 */
	public static final String TYPE_CONTROLE_CLOSING = "fermeture";
	public static final String TYPE_CONTROLE_OPENING = "ouverture";
	
	public static final String PRIMARY = "id_caisse_controle";
	public static final String EVT_MODEL_NAME = "caisse_controle";
	
	/**
	 * Keys into the inherited data map, shared by getParams, getDBModel and the receipt builder.
	 */
	public static final String ID_CAISSE = "id_caisse";
	public static final String DATE = "date";
	public static final String ID_VENDEUR = "id_vendeur";
	public static final String TYPE_CONTROLE = "type_controle";
	public static final String DETAIL_THEORIQUE = "detail_theorique";
	public static final String DETAIL_CONTROLE = "detail_controle";
	public static final String LST_CAISSE_MOUV = "lst_caisse_move";
	public static final String MONTANT_ERREUR = "montant_erreur";
	public static final String COMMENTAIRE = "commentaire";
	public static final String FOND_DE_CAISSE = "fond_de_caisse";
	
	public LMBCaisseControle(HashMap<String, Object> hashMap)
	{
		super(hashMap);
	}
	
	@SuppressWarnings("unused")
	public LMBCaisseControle()
	{}
	
	@Override
	public String getKeyName()
	{
		return PRIMARY;
	}
	
	
	/**
	 * Builds a new map each call. Both detail strings are parsed into JSON arrays so they go out
	 * as arrays, not text. A parse failure is logged and replaced by an empty array, so both keys
	 * are always present. MONTANT_ERREUR is sent via toPlainString, so a value such as 1E+1 is
	 * written as "10" with no exponent.
	 */
	@Override
	public Map<String, Object> getParams()
	{
		HashMap<String, Object> params = new HashMap<>();
		params.put(ID_CAISSE, getDataAsLong(ID_CAISSE));
		params.put(DATE, getDataAsString(DATE));
		params.put(ID_VENDEUR, getDataAsLong(ID_VENDEUR));
		params.put(TYPE_CONTROLE, getDataAsString(TYPE_CONTROLE));
		params.put(FOND_DE_CAISSE, getData(FOND_DE_CAISSE));
		try
		{
			params.put(DETAIL_THEORIQUE, new fr.zalritia.datas.json.parcelable.JSONArrayParcelable(getDataAsString(DETAIL_THEORIQUE)));
		}
		catch (JSONException e)
		{
			LMBLog.exception("JSONException", e.getMessage(), e);
			params.put(DETAIL_THEORIQUE, new fr.zalritia.datas.json.parcelable.JSONArrayParcelable());
		}
		try
		{
			params.put(DETAIL_CONTROLE, new fr.zalritia.datas.json.parcelable.JSONArrayParcelable(getDataAsString(DETAIL_CONTROLE)));
		}
		catch (JSONException e)
		{
			LMBLog.exception("JSONException", e.getMessage(), e);
			params.put(DETAIL_CONTROLE, new fr.zalritia.datas.json.parcelable.JSONArrayParcelable());
		}
		params.put(LST_CAISSE_MOUV, getDataAsString(LST_CAISSE_MOUV));
		params.put(MONTANT_ERREUR, getDataAsBigDecimal(MONTANT_ERREUR).toPlainString());
		params.put(COMMENTAIRE, getDataAsString(COMMENTAIRE));
		return params;
	}
	
	@Override
	public String getSQLTable()
	{
		return "caisse_controles";
	}
	
	
	@Override
	public String getEvtModelName()
	{
		return EVT_MODEL_NAME;
	}
	
	@Override
	public int getIdRefType()
	{
		return 0;
	}
	
	/**
	 * Stored columns in this order, eight in all; FOND_DE_CAISSE and LST_CAISSE_MOUV appear in
	 * getParams but not in this list.
	 */
	@Override
	public String[] getDBModel()
	{
		List<String> dbModel = new ArrayList<>();
		dbModel.add(ID_CAISSE);
		dbModel.add(DATE);
		dbModel.add(ID_VENDEUR);
		dbModel.add(TYPE_CONTROLE);
		dbModel.add(DETAIL_THEORIQUE);
		dbModel.add(DETAIL_CONTROLE);
		dbModel.add(MONTANT_ERREUR);
		dbModel.add(COMMENTAIRE);
		return dbModel.toArray(new String[]{});
	}

	public BigDecimal getTheoricSum()
	{
		return getSum(DETAIL_THEORIQUE);
	}
	
	public BigDecimal getControledSum()
	{
		return getSum(DETAIL_CONTROLE);
	}
	
	/**
	 * A null or blank detail returns zero without parsing, so nothing is logged for a record that
	 * has no detail yet.
	 */
	private BigDecimal getSum(String detail)
	{
		String detail_mode_regl = getDataAsString(detail);
		return StringUtils.isBlank(detail_mode_regl) ? BigDecimal.ZERO : getSumOf(detail_mode_regl);
	}
	
	/**
	 * Each product montant × qte is rounded HALF_UP to two decimals before it is added; for
	 * example, {"montant":"0.50","qte":3} and {"montant":"2","qte":1.5} give 1.50 + 3.00 = 4.50.
	 * Any JSONException, whether from bad JSON or a missing key, throws away the partial total and
	 * returns zero.
	 */
	public static BigDecimal getSumOf(String detail_mode_regl){
		BigDecimal sum;
		try
		{
			sum = BigDecimal.ZERO;
			JSONArray mode_regls_with_qte = new fr.zalritia.datas.json.parcelable.JSONArrayParcelable(detail_mode_regl);
			for(int i = 0; i < mode_regls_with_qte.length(); i++){
				JSONObject mode_regl_with_qte = mode_regls_with_qte.getJSONObject(i);
				BigDecimal montant = new BigDecimal(mode_regl_with_qte.getString("montant"));
				// qte is read as a double, so a fractional quantity such as 1.5 is kept; the
				// receipt code rounds quantities to whole numbers instead.
				Double qte = mode_regl_with_qte.getDouble("qte");
				sum = sum.add(montant.multiply(new BigDecimal(qte)).setScale(2, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_UP);
			}
		}catch (JSONException e){
			LMBLog.exception("Exception", e.getMessage(), e);
			sum = BigDecimal.ZERO;
		}
		return sum;
	}
	
	/**
	 * The whole body is inside one try. An exception from parsing the date, looking up the seller
	 * or reading the JSON is logged, and the bytes written up to that point are returned. Those
	 * bytes then have no cut command. DATE must match the format from getFormatterForRequest.
	 */
	@Override
	public byte[] getRawCmds()
	{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try
		{
			MappingManager mng = new MappingManager();
			String company_name = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_NAME);
			String company_address = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_ADDRESS);
			String company_cp = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_CP);
			String company_city = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_CITY);
			String company_country = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_COUNTRY);
			String company_mail = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_MAIL);
			String company_phone = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_PHONE);
			String company_web = mng.getVariableValue(RoverCashConfig.Variables.COMPANY_WEBSITE);
			
			SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
			Date date = formatter.parse(getDataAsString(DATE));
			String dateY = LMBDateDisplay.getDisplayableDate(date);
			String dateH = LMBDateDisplay.getDisplayableTime(date, true);

			
			outputStream.write(EscPos.init().getBytes());
			outputStream.write(EscPos.textFrance().getBytes());
			outputStream.write('\n');
			outputStream.write('\n');
			
			// Each company field is skipped when it is blank or is the literal text "null" in any
			// case. Accents are stripped before getBytes, which encodes with the platform default
			// charset.
			if (StringUtils.isNotBlank(company_name) && !StringUtils.equalsIgnoreCase("null", company_name))
			{
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_name).getBytes());
				outputStream.write('\n');
			}
			
			if (StringUtils.isNotBlank(company_address) && !StringUtils.equalsIgnoreCase("null", company_address))
			{
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_address).getBytes());
				outputStream.write('\n');
			}
			
			// The postal code is followed by a space and no newline, so the city and country print
			// on the same line; the two newlines after that block are written every time.
			if (StringUtils.isNotBlank(company_cp) && !StringUtils.equalsIgnoreCase("null", company_cp))
			{
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_cp).getBytes());
				outputStream.write(" ".getBytes());
			}
			
			// The test runs on city and country joined together, so the pair is printed, with a
			// space between them, whenever the joined text is non-blank and not "null".
			if (StringUtils.isNotBlank(company_city + company_country) && !StringUtils.equalsIgnoreCase("null", company_city + company_country))
			{
				outputStream.write(StringUtils.stripAccents(company_city).getBytes());
				outputStream.write(" ".getBytes());
				outputStream.write(StringUtils.stripAccents(company_country).getBytes());
			}
			outputStream.write('\n');
			outputStream.write('\n');
			
			if (StringUtils.isNotBlank(company_phone) && !StringUtils.equalsIgnoreCase("null", company_phone))
			{
				
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_phone).getBytes());
				outputStream.write('\n');
			}
			
			if (StringUtils.isNotBlank(company_mail) && !StringUtils.equalsIgnoreCase("null", company_mail))
			{
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_mail).getBytes());
				outputStream.write('\n');
			}
			
			if (StringUtils.isNotBlank(company_web) && !StringUtils.equalsIgnoreCase("null", company_web))
			{
				outputStream.write(EscPos.textCenter().getBytes());
				outputStream.write(StringUtils.stripAccents(company_web).getBytes());
				outputStream.write('\n');
			}

			outputStream.write("------------------------".getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);

			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_caisse).getBytes());
			// The caisse type comes from the holder's current caisse, not from this record's
			// ID_CAISSE.
			outputStream.write(ListCaissesHolder.getInstance().getCurrent().getDataAsString("type_caisse").getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			
			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_vendeur).getBytes());
			LMVendeur vendeur = ListVendeursHolder.getInstance().getById(getDataAsLong(ID_VENDEUR));
			outputStream.write(vendeur.getDataAsString("pseudo").getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);

			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_num_controle).getBytes());
			// Prints the key as a padded control number; see generateNiceId.
			outputStream.write(generateNiceId(getKeyValue()).getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			
			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_date).getBytes());
			outputStream.write(dateY.getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_heure).getBytes());
			outputStream.write(dateH.getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_CENTER);
			outputStream.write("------------------------".getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			outputStream.write(CommonsCore.getResourceString(R.string.lmb_caisse_controle_comptage).getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);
			// The receipt itemises the counted detail, not the theoretical one.
			JSONArray list_regls_arr = new fr.zalritia.datas.json.parcelable.JSONArrayParcelable(getDataAsString(DETAIL_CONTROLE));

			// Running totals start at scale 2. The counts go up once per array entry, whatever
			// that entry's qte is.
			BigDecimal tot = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
			int nb_reglement_cb = 0;
			BigDecimal tot_reglement_cb = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
			int nb_reglement_cheque = 0;
			BigDecimal tot_reglement_cheque = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
			for (int i = 0; i < list_regls_arr.length(); i++)
			{
				JSONObject regl = list_regls_arr.getJSONObject(i);
				int id_reglement_mode = regl.getInt("id_reglement_mode");
				BigDecimal montant = new BigDecimal(regl.getString("montant")).setScale(2, RoundingMode.HALF_UP);
				// Here qte is parsed from its string form and rounded HALF_UP to a whole number,
				// so "1.5" becomes 2. getSumOf keeps the fraction instead.
				BigDecimal qte = new BigDecimal(regl.getString("qte")).setScale(0, RoundingMode.HALF_UP);
				// Modes 1/7: cash lines printed one by one; 2/8: cards and 3/9: cheques only totalled
				if(id_reglement_mode == 1 || id_reglement_mode == 7){
					// Each cash line prints as "montant x qte", justified against its product; for
					// example, montant "20" and qte "3" give "20.00 x 3" and "60.00".
					BigDecimal tot_espece = montant.multiply(qte).setScale(2, RoundingMode.HALF_UP);
					outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
					outputStream.write(PrinterCommands.NEW_LINE);
					outputStream.write(PrinterUtils.justify(montant.toPlainString() + " x " + qte.toPlainString(), tot_espece.toPlainString()).getBytes());
					tot = tot.add(tot_espece);
				}
				// A card entry with qte 4 adds 1 to nb_reglement_cb but 4 × montant to the total.
				// Modes other than 1, 2, 3, 7, 8 and 9 are ignored.
				if(id_reglement_mode == 2 || id_reglement_mode == 8){
					nb_reglement_cb++;
					tot_reglement_cb = tot_reglement_cb.add(montant.multiply(qte)).setScale(2, RoundingMode.HALF_UP);
				}
				if(id_reglement_mode == 3 || id_reglement_mode == 9){
					nb_reglement_cheque++;
					tot_reglement_cheque = tot_reglement_cheque.add(montant.multiply(qte)).setScale(2, RoundingMode.HALF_UP);
				}
			}
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_CENTER);
			outputStream.write("------------------------".getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			tot = tot.setScale(2, RoundingMode.HALF_UP);
			outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_especes), tot.toPlainString()).getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			// The error line prints the stored MONTANT_ERREUR rounded to two decimals; it is not
			// recomputed from the theoretical and counted sums.
			outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.lmb_caisse_controle_erreur), getDataAsBigDecimal(MONTANT_ERREUR).setScale(2, RoundingMode.HALF_UP).toPlainString()).getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			// The count is appended after the resource label and closed with ")".
			outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_cb) + nb_reglement_cb + ")", tot_reglement_cb.toPlainString()).getBytes());
			outputStream.write(PrinterCommands.NEW_LINE);

			outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
			// No newline follows this line; the optional blocks below each start with their own
			// NEW_LINE.
			outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.lmb_caisse_controle_total_cheques) + nb_reglement_cheque + ")", tot_reglement_cheque.toPlainString()).getBytes());

			// FOND_DE_CAISSE prints as stored, without the two-decimal rescale that the other
			// amounts get.
			if(StringUtils.equalsIgnoreCase(TYPE_CONTROLE_CLOSING, getDataAsString(TYPE_CONTROLE))){
				outputStream.write(PrinterCommands.NEW_LINE);
				outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
				outputStream.write(PrinterUtils.justify(CommonsCore.getResourceString(R.string.lmb_caisse_controle_fond_caisse), getDataAsBigDecimal(FOND_DE_CAISSE).toPlainString()).getBytes());
			}

			String comment = getDataAsString(COMMENTAIRE);
			if (StringUtils.isNotBlank(comment))
			{
				outputStream.write(PrinterCommands.NEW_LINE);
				outputStream.write(PrinterCommands.NEW_LINE);
				outputStream.write(PrinterCommands.SET_ALIGN_LEFT);
				outputStream.write((CommonsCore.getResourceString(R.string.lmb_caisse_controle_commentaire) + StringUtils.stripAccents(comment)).getBytes());
			}

			outputStream.write(EscPos.textLeft().getBytes());

			// A new ARGB_8888 bitmap starts fully transparent, so this 50×50 image prints as blank
			// space before the cut.
			Bitmap space = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
			outputStream.write(new ImageWrapper(space, LanguageType.ESCP).getImageCommand());

			outputStream.write(EscPos.cutFull().getBytes());
		}
		catch (Exception e)
		{
			LMBLog.exception("Exception", e.getMessage(), e);
		}
		return outputStream.toByteArray();
	}

	/**
	 * Left-pads the decimal id with zeros to at least five digits, so 42 gives "CTRL-00042".
	 * Longer ids are not cut, so 123456 gives "CTRL-123456".
	 */
	public static String generateNiceId(long id){
		String niceId = "CTRL-";
		for(int i  = 0; i < 5 - String.valueOf(id).length(); i++){
			niceId += "0";
		}
		niceId += id;
		return niceId;
	}
	/* ******** PARCELABLE ******** */
	
	public static final Parcelable.Creator<LMBCaisseControle> CREATOR = new Parcelable.Creator<LMBCaisseControle>()
	{
		// Rebuilds an instance through the private Parcel constructor, which lets the parent read
		// the state back.
		public LMBCaisseControle createFromParcel(Parcel source)
		{
			return new LMBCaisseControle(source);
		}
		
		public LMBCaisseControle[] newArray(int size)
		{
			return new LMBCaisseControle[size];
		}
	};
	
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * The class has no fields of its own, so writing the parent's state is enough; any new value
	 * must go in the data map to survive parcelling.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
	}
	
	private LMBCaisseControle(Parcel in)
	{
		super(in);
	}
}
