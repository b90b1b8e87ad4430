/*
 * Wraps one queued message row of edi_messages_recu_queue, holding its JSON payload plus traited
 * and acquitted flags. The constructor pulls id_message, evt_name and ref_lmb out of the JSON.
 * mapToMessage rebuilds an instance from a database row map, and getContentValues writes it back
 * under the same column names with "1"/"0" flags. As an LMBCrud it uses id_message as its key and
 * declares no extra selects, inserts, updates or deletes.
 */
package fr.zalritia.core.edi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBMessage implements LMBCrud {

    private static final String SQL_TABLE = "edi_messages_recu_queue";

    //*********************************************
    //*************variables database*************
    //*********************************************
    private long id_message = -1;
    /**
     * Field defaults are kept when the JSON lacks the key: id_message stays -1, and ref_lmb and
     * evt_name stay empty.
     */
    private String ref_lmb = "";
    private String evt_name = "";
    private JSONObject message;
    private boolean traited;
    private boolean acquitted;

    //*********************************************
    //***************constructeur******************
    //*********************************************
    public LMBMessage(JSONObject message, boolean traited, boolean acquitted) {
        this.traited = traited;
        this.acquitted = acquitted;
        this.message = message;
        try {
            // Id and event name share one try. If id_message is missing or not numeric, evt_name
            // is never read and stays empty. getInt returns an int that is widened into the long
            // field.
            id_message = this.message.getInt("id_message");
            evt_name = this.message.getString("evt_name");
        } catch (JSONException e){
            LMBLog.e("LMBMessage","couldn't retrieve id or evt_name when building message");
            LMBLog.e("LMBMessage",""+this.message);

        }
        try{
            // This is read in its own try, so a missing ref_lmb only logs a warning and leaves the
            // field empty, with no effect on id or evt_name.
            ref_lmb = this.message.getString("ref_lmb");
        } catch (JSONException e){
            LMBLog.w("LMBMessage", "couldn't retrieve ref_lmb when building message with type "+evt_name);
            LMBLog.w("LMBMessage", ""+this.message);

        }

    }

    public long getId_message() {
        return id_message;
    }

    public String getRef_lmb() {
        return ref_lmb;
    }

    public void setRef_lmb(String ref_lmb) {
        this.ref_lmb = ref_lmb;
    }

    public JSONObject getMessage() {
        return message;
    }

    public void setMessage(JSONObject message) {
        this.message = message;
    }

    public String getEventName(){
        return evt_name;
    }

    public void setTraited(boolean traited) {
        this.traited = traited;
    }

    public static LMBMessage mapToMessage(Map<String, Object> map) {
        JSONObject message;
        boolean traited = false;
        boolean acquitted = false;
        try {
            // Column values arrive as objects and are turned into text. The message is reparsed
            // from its JSON text. A flag is true only when its text is exactly "1", since matches
            // must cover the whole string: "1" gives true, while "0" or "10" give false.
            message = new JSONObjectParcelable(map.get("message").toString());

            if (map.get("traited").toString().matches("1")) {
                traited = true;
            }
            if (map.get("acquitted").toString().matches("1")) {
                acquitted = true;
            }
        } catch (JSONException e) {
            // When the message text cannot be parsed, both flags were never read and stay false.
            // The empty object then makes the constructor log errors and leaves id_message at -1.
            message = new JSONObjectParcelable();
        }
        return new LMBMessage(message, traited, acquitted);
    }

    public static String getSqlTable(){
        return SQL_TABLE;
    }

    //*********************************************
    //*****************Database********************
    //*********************************************
    @Override
    public String getSQLTable() {
        return getSqlTable();
    }

    @Override
    public LMBMetaModel setKeyValue(long id) {
        // Returns null for both the keyed model and the DB model; this class supplies neither.
        return null;
    }

    @Override
    public String[] getDBModel() {
        return null;
    }

    @Override
    public ContentValues getContentValues() {
        // Holds seven columns that mirror what mapToMessage reads back. The message is stored as
        // its JSON text, so a null message becomes "null". The event name goes to ref_type_msg,
        // date_created is written empty, and the booleans become "1" or "0".
        ContentValues result = new ContentValues(7);
        result.put("id_message", getId_message());
        result.put("date_created", "");
        result.put("ref_lmb", getRef_lmb());
        result.put("message", "" + getMessage());
        result.put("ref_type_msg", getEventName());
        result.put("traited", traited ? "1" : "0");
        result.put("acquitted", acquitted ? "1" : "0");
        return result;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        // Each extra-list method returns a new empty list on every call, and the onSaved,
        // onUpdated and onDeleted hooks do nothing.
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

    @Override
    public void onSaved(SQLiteDatabase db, long id) {

    }

    @Override
    public void onUpdated(SQLiteDatabase db, boolean clearExtraData) {

    }

    @Override
    public void onDeleted(SQLiteDatabase db) {

    }

    @Override
    public String getKeyName() {
        // The key column and key value both come from id_message, which is -1 when the JSON lacked
        // it.
        return "id_message";
    }

    @Override
    public long getKeyValue() {
        return getId_message();
    }
}
