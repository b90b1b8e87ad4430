/*
 * A cash payment that, when its document is validated, writes one cash-register movement for its
 * amount to the active database. If the active profile is an LMB profile, it also queues a CREATE
 * event for that movement. The id returned by the save is stored on the payment. Because the work
 * only runs while that id is -1, validating again does not add a second movement. The Parcelable
 * members delegate writing and reading to the parent class so the payment can pass between Android
 * components.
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
import fr.zalritia.datas.model.payment.LMEspeces;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LMBEspeces extends LMEspeces {

    public LMBEspeces(BigDecimal amt) {
        super(amt);
    }

    @Override
    public void onDocumentValidated(LMDocument doc) {
        if(getIdCaisseMove() == -1){
            LMCaisseMouvement caisseMouvement = new LMCaisseMouvement();

            // Both dates come from the same request formatter, each from its own Calendar read, so
            // both hold the moment of validation.
            SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
            caisseMouvement.setData("date_move", formatter.format(Calendar.getInstance().getTime()));
            caisseMouvement.setData("date_traitement", formatter.format(Calendar.getInstance().getTime()));

            caisseMouvement.setData("id_caisse", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_ID));
            // -1 leaves the movement unattached to any cash-register check.
            caisseMouvement.setData("id_caisse_controle", -1);
            caisseMouvement.setData("id_devise", new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID));
            caisseMouvement.setData("id_doc", doc.getKeyValue());
            caisseMouvement.setData("type_doc", doc.getDocTypeString());
            caisseMouvement.setData("id_reglement_mode", getIdReglementMode());
            caisseMouvement.setData("infos_supp", new JSONObjectParcelable(getExtras()));
            // The amount is rounded half-up to two decimals and kept as a plain string, e.g.
            // 12.345 becomes "12.35" and 1E+2 becomes "100.00".
            caisseMouvement.setData("montant", getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString());

            // Keeping the returned id on the payment is what guards against a repeated movement on
            // a later call.
            setIdCaisseMove(LMBQueryExecutor.saveInActiveDatabase(caisseMouvement));

            RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();
            // Only LMB profiles get a sync event; with any other profile the movement stays in the
            // local database.
            if(activeProfile instanceof LMBProfile){
                LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) activeProfile, caisseMouvement);
                MetaFront.queueSaveOperation(event);
            }
        }
    }

    /****************************************
     ************* PARCELABLE ***************
     ****************************************/

    public static final Parcelable.Creator<LMBEspeces> CREATOR = new Parcelable.Creator<LMBEspeces>() {
        @Override
        public LMBEspeces createFromParcel(Parcel in) {
            // Builds through the private Parcel constructor, so values are read back in the order
            // the parent's writeToParcel wrote them.
            return new LMBEspeces(in);
        }

        @Override
        public LMBEspeces[] newArray(int size) {
            return new LMBEspeces[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Private so that only CREATOR rebuilds instances from a parcel.
     */
    private LMBEspeces(Parcel source) {
        super(source);
    }
}
