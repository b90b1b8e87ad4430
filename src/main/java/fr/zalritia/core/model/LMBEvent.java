/*
 * Builds one row of the edi_messages_envoie_queue table from any LMBEventMaker. The constructor
 * keeps the maker's params and forms the function name from a type prefix plus the maker's event
 * model name. generateJSONMessage wraps the channel id, function name and a fresh message id
 * around those params. getContentValues stores that JSON with the function name, a state of "0"
 * and the current time. The key and extra-query members return null, 0 or empty lists, and the
 * three callbacks do nothing.
 */
package fr.zalritia.core.model;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;
import fr.zalritia.datas.profile.LMBProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBEvent implements LMBCrud {

    private LMBProfile profile;
    private Map<String, Object> params;
    /**
     * For example, Type.UPDATE with a model name of dump_logs gives update_dump_logs; the same
     * text is stored as ref_type_msg.
     */
    private String nom_fonction;

    private static final String SQL_TABLE = "edi_messages_envoie_queue";

    private static final String ID_EDI_CANAL = "id_edi_canal";
    private static final String NOM_FONCTION = "nom_fonction";
    private static final String ID_MESSAGE = "id_message";
    public static final String REF_TYPE_MSG = "ref_type_msg";
    public static final String MESSAGE = "message";
    public static final String ETAT = "etat";
    public static final String DATE_CREATED = "date_created";
    public static final String DATE_SENT = "date_sent";

    private static final String EVT_CREATE = "create_";
    private static final String EVT_UPDATE = "update_";
    private static final String EVT_DELETE = "delete_";
    /**
     * CUSTOM maps to null, so the constructor adds no prefix for it.
     */
    private static final Map<Type, String> TYPES = new HashMap<Type, String>(){{
        put(Type.CREATE, EVT_CREATE);
        put(Type.UPDATE, EVT_UPDATE);
        put(Type.DELETE, EVT_DELETE);
        put(Type.CUSTOM, null);
    }};

    /**
     * Seeded with the class load time in milliseconds and post-incremented, so the first message
     * gets the seed itself and each later message the next integer.
     */
    private static long ID = System.currentTimeMillis();

    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();

    /**
     * Each constant carries its numeric code in the public code field.
     */
    public enum Error {
        UNKNOWN(0), INVALID_JSON(2);

        public int code;

        Error(int code){
            this.code = code;
        }
    }

    public LMBEvent(Type type, LMBProfile profile, LMBEventMaker evtModel){
        this.profile = profile;
        this.params = evtModel.getParams();
        this.nom_fonction = "";
        // With a null prefix (CUSTOM), the name is just the model name, e.g. dump_logs.
        String prefixType = TYPES.get(type);
        if(prefixType != null){
            this.nom_fonction += prefixType;
        }
        this.nom_fonction += evtModel.getEvtModelName();
    }

    /**
     * Every call takes a new id from the counter, so two calls on the same event produce different
     * id_message values.
     */
    public String generateJSONMessage() throws JSONException {
        JSONObject message = new JSONObjectParcelable();
        message.put(ID_EDI_CANAL, this.profile.getIdCanal());
        message.put(NOM_FONCTION, this.nom_fonction);
        message.put(ID_MESSAGE, ID++);
        if (this.params.isEmpty()) {
            return message.toString();
        } else {
            // Params are written after the three header keys, and JSONObject.put replaces existing
            // values, so a param named id_edi_canal, nom_fonction or id_message overrides the
            // header value.
            for (String key : this.params.keySet()) {
                message.put(key, this.params.get(key));
            }
            return message.toString();
        }
    }

    @Override
    public String getSQLTable() {
        return SQL_TABLE;
    }

    @Override
    public String[] getDBModel() {
        return new String[0];
    }

    @Override
    public String getKeyName() {
        return null;
    }

    @Override
    public LMBMetaModel setKeyValue(long id) {
        return null;
    }

    @Override
    public long getKeyValue() {
        return 0;
    }

    @Override
    public ContentValues getContentValues() {
        // The creation time is taken when the row values are built, not when the event was
        // constructed.
        Date date = Calendar.getInstance().getTime();
        String fDate = dateFormat.format(date);

        ContentValues values = new ContentValues(5);
        try {
            values.put(MESSAGE, generateJSONMessage());
            values.put(REF_TYPE_MSG, this.nom_fonction);
            values.put(ETAT, "0");
            values.put(DATE_CREATED, fDate);
            values.put(DATE_SENT, "");
        } catch (JSONException e) {
            values = null;
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return values;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        return new ArrayList<>(0);
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        return new ArrayList<>(0);
    }

    /**
     * No follow-up work is done after the row is saved, updated or deleted.
     */
    @Override
    public void onSaved(SQLiteDatabase db, long index) {

    }

    @Override
    public void onUpdated(SQLiteDatabase db, boolean updated) {

    }

    @Override
    public void onDeleted(SQLiteDatabase db) {

    }

    public enum Type {
        CREATE,
        UPDATE,
        DELETE,
        CUSTOM
    }
}
