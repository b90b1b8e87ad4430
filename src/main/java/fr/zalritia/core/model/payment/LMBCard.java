/*
 * Card payment that labels itself from the terminal result code stored in its extras. When its
 * document is validated, it records one cash-register movement for its amount. onDocumentValidated
 * builds an LMCaisseMouvement from the current register, its currency and the document, then saves
 * it. It keeps the returned id so later validations skip it, and queues a CREATE event when the
 * active profile is an LMBProfile.
 */
package fr.zalritia.core.model.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMCaisseMouvement;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMCard;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class LMBCard extends LMCard {

	public LMBCard(BigDecimal amount) {
		super(amount);
		// A card built from an amount alone starts with tpe_type 0 in its extras; the extras
		// constructor keeps only what the caller passes.
		HashMap<String, Object> defaultExtras = new HashMap<>(1);
		defaultExtras.put("tpe_type", 0);
		setExtras(defaultExtras);
	}

	public LMBCard(BigDecimal amount, HashMap<String, Object> extras) {
		super(amount, extras);
	}


	@Override
	public String getPayMethName(Context context) {
		String name = super.getPayMethName(context);

		Object result_code = getExtras().get("ticket_operation_ok_type");
		if(result_code != null){
			// The result code is parsed from its text, so a non-numeric value throws
			// NumberFormatException. Codes 1015 or 101 append the debit label, 715 or 71 the
			// credit label, and 915 or 91 the cancellation label, each lowercased in parentheses.
			// Any other code leaves the name unchanged.
			if(1015 == Integer.parseInt(result_code.toString()) || 101 == Integer.parseInt(result_code.toString())){
				name += " ("+ CommonsCore.getResourceString(R.string.cb_debit).toLowerCase(Locale.FRANCE)+")";
			}else if(715 == Integer.parseInt(result_code.toString()) || 71 == Integer.parseInt(result_code.toString()) ){
				name += " ("+ CommonsCore.getResourceString(R.string.cb_credit).toLowerCase(Locale.FRANCE)+")";
			}else if(915 == Integer.parseInt(result_code.toString()) || 91 == Integer.parseInt(result_code.toString()) ){
				name += " ("+ CommonsCore.getResourceString(R.string.cb_cancellation).toLowerCase(Locale.FRANCE)+")";
			}
		}
		return name;
	}

	@Override
	public void onDocumentValidated(LMDocument document) {
		// An id of -1 means no movement has been stored yet. Once saveInActiveDatabase returns an
		// id, validating the document again creates no duplicate movement.
		if(getIdCaisseMove() == -1) {
			LMCaisseMouvement mouvement = new LMCaisseMouvement();
			SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
			mouvement.setData("date_move", formatter.format(Calendar.getInstance().getTime()));
			mouvement.setData("date_traitement", formatter.format(Calendar.getInstance().getTime()));
			mouvement.setData("id_caisse", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));
			mouvement.setData("id_caisse_controle", -1);
			mouvement.setData("id_devise", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID));
			mouvement.setData("id_doc", document.getKeyValue());
			mouvement.setData("type_doc", document.getDocTypeString());
			mouvement.setData("id_reglement_mode", getIdReglementMode());
			mouvement.setData("infos_supp", new JSONObjectParcelable(getExtras()));
			// The amount is rounded to two decimals, half up, and written as plain text, so 12.345
			// becomes "12.35".
			mouvement.setData("montant", getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
			setIdCaisseMove(LMBQueryExecutor.saveInActiveDatabase(mouvement));

			RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
			if(profile instanceof LMBProfile) {
				LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, mouvement);
				MetaFront.queueSaveOperation(event);
			}
		}
	}

	@Override
	public void actionIfNotRemovable(Activity activity) {
		RoverCashConfig.TPV.getActivePaymentDevice();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LMBCard> CREATOR = new Parcelable.Creator<LMBCard>() {
		public LMBCard createFromParcel(Parcel in) {
			return new LMBCard(in);
		}

		public LMBCard[] newArray(int size) {
			return new LMBCard[size];
		}
	};

	private LMBCard(Parcel in) {
		super(in);
	}


}
