/*
 * An insert on an extra table: the target table plus the column values to write.
 */
package fr.zalritia.datas.model.extras;

import android.content.ContentValues;

public class LMBExtraInsert extends LMBExtra{

    public ContentValues values;

    public LMBExtraInsert(String table, ContentValues values) {
        super(table);
        this.values = values;
    }
}
