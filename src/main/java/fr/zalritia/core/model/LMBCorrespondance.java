/*
 * Pairs a string ref_lmb with a long internal reference and a reference type. The CRUD methods of
 * LMBCrud return null, empty lists or 0 here, and the save, update and delete callbacks do
 * nothing. The object's data leaves only through getParams, tagged with the event model name
 * "correspondance" and the reference type from EVT_REF_TYPE.
 */
package fr.zalritia.core.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.extras.LMBExtraDelete;
import fr.zalritia.datas.model.extras.LMBExtraInsert;
import fr.zalritia.datas.model.extras.LMBExtraSelect;
import fr.zalritia.datas.model.extras.LMBExtraUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBCorrespondance implements LMBCrud, LMBEventMaker {

    private static final int EVT_REF_TYPE = -1;
    private static final String EVT_MODEL_NAME = "correspondance";

    private String ref_lmb;
    private long ref_interne;
    private int id_ref_type;

    public String getRef_lmb() {
        return ref_lmb;
    }

    public void setRef_lmb(String ref_lmb) {
        this.ref_lmb = ref_lmb;
    }

    public long getRef_interne() {
        return ref_interne;
    }

    public void setRef_interne(long ref_interne) {
        this.ref_interne = ref_interne;
    }

    public int getId_ref_type() {
        return id_ref_type;
    }

    /**
     * Named setRef_type but writes id_ref_type, the value read by getId_ref_type.
     */
    public void setRef_type(int ref_type) {
        this.id_ref_type = ref_type;
    }

    public LMBCorrespondance(String ref_lmb, long ref_interne, int ref_type){
        this.ref_lmb = ref_lmb;
        this.ref_interne = ref_interne;
        this.id_ref_type = ref_type;
    }

    @Override
    public String getSQLTable() {
        return null;
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public List<LMBExtraSelect> getExtraSelects() {
        return new ArrayList<LMBExtraSelect>(0);
    }

    @Override
    public List<LMBExtraInsert> getExtraInserts() {
        return new ArrayList<LMBExtraInsert>(0);
    }

    @Override
    public List<LMBExtraUpdate> getExtraUpdates() {
        return new ArrayList<LMBExtraUpdate>(0);
    }

    @Override
    public List<LMBExtraDelete> getExtraDeletes() {
        return new ArrayList<LMBExtraDelete>(0);
    }

    @Override
    public String getKeyName() {
        return null;
    }

    /**
     * Ignores its argument and returns null, so a caller cannot chain on the result. getKeyValue
     * stays 0.
     */
    @Override
    public LMBMetaModel setKeyValue(long keyValue) {
        return null;
    }

    @Override
    public long getKeyValue() {
        return 0;
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return EVT_REF_TYPE;
    }

    /**
     * Every value is turned into a string through ""+, so a null ref_lmb is sent as "null" and
     * ref_interne 15 as "15". ref_interne is sent under the key "ref_externe".
     */
    @Override
    public Map<String, Object> getParams() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ref_lmb", ""+getRef_lmb());
        params.put("ref_externe", ""+getRef_interne());
        params.put("id_ref_type", ""+getId_ref_type());
        return params;
    }

    /**
     * Returns null. The ref_lmb value is reachable only through getRef_lmb and getParams.
     */
    @Override
    public String getRefLmb() {
        return null;
    }

    /**
     * Intentionally empty, like onUpdated and onDeleted: this object has no table rows or extras
     * to follow up on.
     */
    @Override
    public void onSaved(SQLiteDatabase db, long id) {
    }

    @Override
    public void onUpdated(SQLiteDatabase db, boolean hasClearExtras) {
    }

    @Override
    public void onDeleted(SQLiteDatabase db) {
    }

    @Override
    public String[] getDBModel() {
        return null;
    }
}
