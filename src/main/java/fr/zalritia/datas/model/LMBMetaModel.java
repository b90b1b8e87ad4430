package fr.zalritia.datas.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Le model de base qui permet au métier d'avoir des élements communs à tous les models.
 *
 */
public abstract class LMBMetaModel implements LMBCrud, LMBEventMaker, Parcelable {

    public static final String REF_LMB = "ref_lmb";
    public static final String REF_EXTERNE_LMB = "ref_externe";

    private static final String DEFAULT_KEY = "ref_interne";
    /**
     * All model values live in this one map, keyed by column or JSON name. getAllDatas returns
     * this same map, so changes made through it change the model.
     */
    private HashMap<String, Object> params = new HashMap<>();

    public LMBMetaModel() {
        params = new HashMap<>();
    }

    /**
     * getKeyName runs while the object is still being built, so an override must return a constant
     * and not read subclass fields.
     */
    public LMBMetaModel(long keyValue) {
        params = new HashMap<>();
        setData(getKeyName(), keyValue);
    }

    public LMBMetaModel(long keyValue, String refLmb) {
        params = new HashMap<>();
        setData(getKeyName(), keyValue);
        setData(REF_LMB, refLmb);
    }

    public LMBMetaModel(String refLmb) {
        params = new HashMap<>();
        setData(REF_LMB, refLmb);
    }

    public LMBMetaModel(HashMap<String, Object> datas) {
        this();
        params = new HashMap<>();
        setDatas(datas);
    }

    //region getters
    /**
     * Récupération du jeu entier de datas. Utiliser avec précaution !
     *
     */
    public HashMap<String, Object> getAllDatas() {
        return params;
    }
    //endregion getters

    //region setters

    /**
     * Ajout d'une donnée brute. Le mapping se fait avec {@link LMBCrud#getDBModel()}.
     * Si le donnée est absente du model, elle n'entrera que dans les datas du model.
     */
    public LMBMetaModel setData(String key, Object data) {
        // Keys missing from getDBModel are kept here but never reach the database. A null value is
        // stored as is and later reads as absent.
        params.put(key, data);
        return this;
    }

    /**
     * Ajout des datas d'un model. Le écritures s'effectuent en supprimant l'ancien jeu de datas si besoin.
     * Voir {@link LMBMetaModel#setData(String, Object)} pour plus d'informations sur l'écriture de data.
     *
     * @param datas     le jeu de datas à ajouter au model
     * @param eraseOld  indique qu'il faut tout clear avant l'écriture (optionnel, {@code false} by default)
     */
    public void setDatas(HashMap<String, Object> datas, boolean eraseOld) {
        if (eraseOld) {
            params.clear();
        }
        // With eraseOld false this merges: incoming keys overwrite, and other keys stay.
        params.putAll(datas);
    }

    public void setDatas(HashMap<String, Object> datas) {
        setDatas(datas, false);
    }

    /**
     * Le setter de la clé principale du model.
     *
     * @return le model
     * @see LMBCrud#setKeyValue(long)
     */
    public LMBMetaModel setKeyValue(long val) {
        setData(getKeyName(), val);
        return this;
    }
    //endregion setters

    //region getters
    /**
     * Le getter basique de data. Si la donnée n'est pas retrouvée dans le jeu de {@code datas} du model,
     * un objet {@code null} est retourné
     *
     */
    public Object getData(String key) {
        return params.get(key);
    }

    /**
     * Comme {@link #getData(String)} il retourne la valeur '{@code key}' attendue.
     * Si la valeur est {@code null}, c'est {@code defaultValue} qui est retournée.
     *
     */
    public Object getData(String key, Object defaultValue) {
        Object readValue = getData(key);
        return (readValue != null) ? readValue : defaultValue;
    }

    /**
     * Le même getter que {@link #getData(String)} avec cast. Si le cast ne peut pas être effectué,
     * c'est {@code defaultValue} qui est retournée.
     *
     * @param key          l'identifiant de la valeur attendue
     * @param cast         le type de l'objet attendu
     * @param defaultValue la valeur par défaut si aucune a été trouvée ou si le cast ne fonctionne pas
     */
    public <T> T getDataAs(String key, Class<T> cast, T defaultValue) {
        try {
            // A missing key yields defaultValue. A stored value of another type logs the cast
            // failure and also yields defaultValue.
            defaultValue = cast.cast(getData(key, defaultValue));
        } catch (ClassCastException e) {
            LMBLog.e(getClass().getSimpleName(), "Could not cas required value as " + cast.getSimpleName());
            LMBLog.exception(getClass().getSimpleName(), e.getMessage(), e);
        }
        return defaultValue;
    }

    /**
     * Le même getter que {@link #getData(String)} avec cast et sans spécification de {@code defaultValue}.
     *
     * @param key  l'identifiant de la valeur attendue
     * @param cast le type de l'objet attendu
     */
    public <T> T getDataAs(String key, Class<T> cast) {
        return getDataAs(key, cast, null);
    }

    /**
     * Le getter de la clé principale du model.
     *
     * @return la clé principale du model
     * @see LMBCrud#getKeyName()
     */
    public String getKeyName() {
        return DEFAULT_KEY;
    }

    /**
     * Le getter de la clé principale du model.
     *
     * @return la clé principale du model
     * @see LMBCrud#getKeyValue()
     */
    public long getKeyValue() {
        // Gives -1 when the key is absent or is not a whole number, so -1 means no key assigned
        // yet.
        return getDataAsLong(getKeyName());
    }

    public String getRefLmb() {
        // ref_lmb must be set, since toString on a missing value throws NullPointerException.
        return getData(REF_LMB).toString();
    }
    //endregion getters

    //region db crud operations
    /**
     * Callback appelé lorque le model à été chargé depuis la DB.
     */
    public void onLoadedFromDatabase() {}

    /**
     * Le convertisseur {@link HashMap} / {@link ContentValues}. Le mapping est effectué à l'aide de {@link LMBCrud#getDBModel()}.
     * Dans l'éventualité ou une valeur serait nulle, elle est ignorée et n'entre pas en DB.
     */
    public ContentValues getContentValues() {
        String[] DBMODEL = getDBModel();
        final int modelSize = DBMODEL.length;

        ContentValues values = new ContentValues(modelSize);
        // Only keys listed in getDBModel are written, all as strings. A null value is skipped, so
        // its column is left out.
        for (String key : DBMODEL) {
            Object data = getData(key, null);
            if (data != null) {
                // Blank text and the exact lowercase text "null" (for example JSONObject.NULL)
                // both become an empty string.
                if (StringUtils.isBlank(data.toString())) {
                    values.put(key, "");
                } else if (data.toString().matches("null")) {
                    values.put(key, "");
                } else {
                    values.put(key, data.toString());
                }
            }
        }
        return values;
    }

    /**
     * Les opérations d'inserts spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraInsert
     */
    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        // A new empty list on each call, so adding to it affects no other model.
        return new ArrayList<>(0);
    }

    /**
     * Les opérations d'updates spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraUpdate
     */
    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        return new ArrayList<>(0);
    }

    /**
     * Les opérations de delete spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraDelete
     */
    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        return new ArrayList<>(0);
    }

    /**
     * Les opérations de select spécifiques à un model.
     *
     * @return une liste vide lorsqu'il n'y a pas d'extra
     * @see LMBExtraSelect
     */
    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        return new ArrayList<>(0);
    }

    @Override
    public void onSaved(SQLiteDatabase db, long id) {}

    @Override
    public void onUpdated(SQLiteDatabase db, boolean hasSuccessfulyExecutedExtras) {}

    @Override
    public void onDeleted(SQLiteDatabase db) {}

    //endregion

    //region getters as
    /**
     * Le même getter que {@link #getData(String)} mais avec conversion String spécifiée.
     * De plus il effectue un check sur la valeur reçue, qui peut être {@code null} ou blanche.
     *
     */
    public String getDataAsString(String key) {
        Object readValue = getData(key);
        // Null, blank and "null" in any case all read as an empty string. getContentValues treats
        // only the lowercase "null" this way.
        if (readValue == null || StringUtils.isBlank(readValue.toString()) || StringUtils.equalsIgnoreCase(readValue.toString(), "null")) {
            return "";
        }
        return readValue.toString();
    }

    /**
     * Le même getter que {@link #getData(String)} mais avec conversion entier spécifiée.
     *
     */
    public int getDataAsInt(String key) {
        int res;
        try {
            // An absent key and unparsable text both give -1, so a stored -1 cannot be told apart
            // from a missing value.
            res = Integer.parseInt(getData(key, -1).toString());
        } catch (NumberFormatException e) {
            res = -1;
        }
        return res;
    }

    /**
     * Le même getter que {@link #getData(String)} mais avec conversion long spécifiée.
     *
     */
    public long getDataAsLong(String key) {
        long res;
        try {
            res = Long.parseLong(getData(key, -1).toString());
        } catch (NumberFormatException e) {
            res = -1;
        }
        return res;
    }

    /**
     * Le même getter que {@link #getData(String)} mais avec conversion decimal spécifiée.
     *
     */
    public float getDataAsFloat(String key) {
        float res;
        try {
            // An absent key gives 0, while unparsable text gives -1.
            res = Float.parseFloat(getData(key, 0f).toString());
        } catch (NumberFormatException e) {
            res = -1f;
        }
        return res;
    }

    public boolean getDataAsBoolean(String key) {
        // Only the text "true", in any case, gives true. Absent or other values give false.
        return Boolean.parseBoolean(getData(key, false).toString());
    }

    public BigDecimal getDataAsBigDecimal(String key) {
        // Always scale 2, rounded half up, e.g. "12.345" becomes 12.35. Absent or unparsable
        // values give 0.00.
        BigDecimal res = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        try {
            res = new BigDecimal(getData(key, res.toPlainString()).toString()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException ignored) {}
        return res;
    }
    //endregion getters as

    //region debug
    /**
     * Ecriture du model en log.
     */
    public void dumpToLog() {
        LMBLog.d("DEBUG", "Log all information of a " + getClass().getSimpleName() + " object");
        Set<String> allKeys = getAllDatas().keySet();
        for (String key : allKeys) {
            LMBLog.d("DEBUG", key + " = " + getAllDatas().get(key));
        }
        LMBLog.d("DEBUG", "End of model log");
    }
    //endregion debug

    //region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value must be a type Parcel.writeMap accepts, otherwise writing throws a
        // RuntimeException.
        dest.writeMap(getAllDatas());
    }

    protected LMBMetaModel(Parcel in) {
        HashMap<String, Object> datas = new HashMap<>(0);
        // Subclass Parcel constructors come through here. The map is read with this class's
        // loader, and the values are merged into the fresh map.
        in.readMap(datas, LMBMetaModel.class.getClassLoader());
        setDatas(datas);
    }

    public static final Parcelable.Creator<LMBMetaModel> CREATOR = new Parcelable.Creator<LMBMetaModel>() {
        @Override
        public LMBMetaModel createFromParcel(Parcel in) {
            return null;
        }

        @Override
        public LMBMetaModel[] newArray(int size) {
            return new LMBMetaModel[size];
        }
    };
    //endregion Parcelable


}
