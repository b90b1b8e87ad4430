/*
 * Cheque payment that, when its document is validated, records one cash-register movement for its
 * amount. It builds the movement from the current register, its currency, the document and its own
 * extras, saves it, and keeps the returned id. It then queues a CREATE event for that movement
 * when the active profile is an LMBProfile.
 */
package fr.zalritia.core.model.payment;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMCaisseMouvement;
import fr.zalritia.datas.model.document.LMDocument;
import fr.zalritia.datas.model.payment.LMCheq;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class LMBCheq extends LMCheq {
	public LMBCheq(BigDecimal amount) {
		super(amount);
	}

	public LMBCheq(BigDecimal amount, HashMap<String, Object> extras) {
		super(amount, extras);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void onDocumentValidated(LMDocument document) {
		// Runs only while no movement id is stored. The id returned by saveInActiveDatabase is
		// kept, so a repeated validation adds nothing.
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
			// Rounded to two decimals, half up, and written as plain text, so 7.005 gives "7.01".
			mouvement.setData("montant", getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());
			setIdCaisseMove(LMBQueryExecutor.saveInActiveDatabase(mouvement));

			RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
			// The event is queued only for an LMBProfile; under any other profile only the saved
			// movement remains.
			if(profile instanceof LMBProfile) {
				LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, mouvement);
				MetaFront.queueSaveOperation(event);
			}
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LMBCheq> CREATOR = new Parcelable.Creator<LMBCheq>() {
		public LMBCheq createFromParcel(Parcel in) {
			return new LMBCheq(in);
		}

		public LMBCheq[] newArray(int size) {
			return new LMBCheq[size];
		}
	};

	private LMBCheq(Parcel in) {
		super(in);
	}


}
