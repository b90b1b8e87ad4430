/*
 * An update on an extra table. It adds a key column name and value to the inherited table and
 * values, and getWhereClause joins them into a condition.
 */
package fr.zalritia.datas.model.extras;

import android.content.ContentValues;

public class LMBExtraUpdate extends LMBExtraInsert{

    public String extraKeyName;
    public Object extraKeyValue;

    public LMBExtraUpdate(String table, ContentValues values, String extraKeyName, Object extraKeyValue) {
        super(table, values);
        this.extraKeyName = extraKeyName;
        this.extraKeyValue = extraKeyValue;
    }

    public String getWhereClause(){
        // The value's string form is appended as is, so key "id" with value 5 gives id=5.
        return extraKeyName+"="+extraKeyValue;
    }


}
