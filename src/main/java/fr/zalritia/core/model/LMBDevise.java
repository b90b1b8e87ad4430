/*
 * Maps a row of the devises table to a model that can also cross an Android Parcel. The static
 * switchCurrentDevise reads the current register currency id from MappingManager and loads that
 * row and the target row through MetaFront.getById. It writes ACTIVE as 0 on the old row and 1 on
 * the new one through LMBQueryExecutor. It then copies the new row's id, symbol, abbreviation,
 * symbol position and decimal count back into MappingManager, where the next switch reads the id
 * again. getBillets and getPieces turn comma-separated column text into number lists.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.callback.LMBRequestOneCallback;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBDevise extends LMBMetaModel {

    public static final String SQL_TABLE = "devises";

    public static final String PRIMARY = "id_devise";

    public static final String LIB = "lib";
    public static final String LIBS = "libs";
    public static final String SYMBOLE = "symbole";
    public static final String ABREV = "abrev";
    public static final String TAUX_CHANGE = "taux_change";
    public static final String ACTIVE = "active";
    public static final String SYMBOLE_IS_AFTER_PRICE = "symbole_is_after_price";
    public static final String NB_DECIMALS = "nb_decimals";
    public static final String BILLETS = "billets";
    public static final String PIECES = "pieces";
    /**
     * Rebuilds instances through the private Parcel constructor, which hands the whole parcel to
     * the parent; writeToParcel likewise defers fully to the parent.
     */
    public static final Parcelable.Creator<LMBDevise> CREATOR = new Parcelable.Creator<LMBDevise>() {
        @Override
        public LMBDevise createFromParcel(Parcel source) {
            return new LMBDevise(source);
        }

        @Override
        public LMBDevise[] newArray(int size) {
            return new LMBDevise[size];
        }
    };

    public LMBDevise(HashMap<String, Object> params) {
        super(params);
    }

    public LMBDevise(){
        super();
    }

    @Override
    public String getKeyName() {
        return PRIMARY;
    }

    @Override
    public Map<String, Object> getParams() {
        // A new empty map on every call, so this model adds no event parameters.
        return new HashMap<>(0);
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String getEvtModelName() {
        return null;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    /**
     * id_devise is not in this list; it is reported separately through getKeyName.
     */
    @Override
    public String[] getDBModel() {
        return new String[] {
                LIB,
                LIBS,
                SYMBOLE,
                ABREV,
                TAUX_CHANGE,
                ACTIVE,
                SYMBOLE_IS_AFTER_PRICE,
                NB_DECIMALS,
                BILLETS,
                PIECES
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    private LMBDevise(Parcel in) {
        super(in);
    }

    /**
     * The config value must be a Long, since it is cast directly, and the result of each lookup is
     * used directly inside its callback.
     */
    public static void switchCurrentDevise(int futureDeviseId){
        Long oldDeviseId = (Long) new MappingManager().getVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID);

        // The old currency, as recorded in config at the start of the call, is the one set to
        // ACTIVE = 0.
        MetaFront.getById(new LMBRequestOneCallback<LMBDevise>() {
            @Override
            public void callback(LMBDevise result) {
                result.setData(ACTIVE, 0);
                LMBQueryExecutor.updateInActiveDatabase(result, true);
            }
        }, LMBDevise.class, oldDeviseId);
        MetaFront.getById(new LMBRequestOneCallback<LMBDevise>() {
            @Override
            public void callback(LMBDevise result) {
                result.setData(ACTIVE, 1);
                LMBQueryExecutor.updateInActiveDatabase(result, true);
                updateRovercashConfigDevise(result);
            }
        }, LMBDevise.class, futureDeviseId);
    }

    private static void updateRovercashConfigDevise(LMBDevise devise){
        // Only an int of exactly 1 counts as after the price; 0 or any other value stores false.
        boolean isAfterPrice = devise.getDataAsInt(SYMBOLE_IS_AFTER_PRICE) == 1 ;
        // This id is what the next switchCurrentDevise call reads back as the old currency.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_CAISSE_DEVISE_ID, devise.getKeyValue());
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_SYMBOLE, devise.getDataAsString(SYMBOLE));
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CURRENT_DEVISE_ABREV, devise.getDataAsString(ABREV));
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_ABREV_AFTER_PRICE, isAfterPrice);
        new MappingManager().setVariableValue(RoverCashConfig.Variables.ROVERCASH_NB_DECIMALS, devise.getDataAsInt(NB_DECIMALS));
    }

    /**
     * Splits BILLETS on commas and parses each part as an int, e.g. "5,10,20" gives [5, 10, 20].
     * Integer.parseInt does not trim, so " 10" or an empty part throws NumberFormatException.
     */
    public List<Integer> getBillets(){
        List<Integer> billets = new ArrayList<>();
        String billetsStr = this.getDataAsString(BILLETS);
        String[] billetsStrSplit = billetsStr.split(",");

        for (String billet : billetsStrSplit) {
            billets.add(Integer.parseInt(billet));
        }

        return billets;
    }

    /**
     * Same steps as getBillets on PIECES, but parsed as floats: "0.5,1,2" gives [0.5, 1.0, 2.0].
     * Float.parseFloat trims spaces, and split drops trailing empty parts, so "1,2," gives two
     * values, while "1,,2" throws on the empty middle part.
     */
    public List<Float> getPieces(){
        List<Float> billets = new ArrayList<>();
        String PiecesStr = this.getDataAsString(PIECES);
        String[] billetsStrSplit = PiecesStr.split(",");

        for (String billet : billetsStrSplit) {
            billets.add(Float.parseFloat(billet));
        }
        return billets;
    }
}
