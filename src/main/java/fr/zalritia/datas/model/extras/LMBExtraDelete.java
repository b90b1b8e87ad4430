package fr.zalritia.datas.model.extras;

/**
 * Relies on the key-based where clause inherited from LMBExtraUpdate.
 */
public class LMBExtraDelete extends LMBExtraUpdate {

    // A delete carries no values, only the key identifying the rows to remove.
    public LMBExtraDelete(String table, String extraKeyName, Object extraKeyValue) {
        super(table, null, extraKeyName, extraKeyValue);
    }

}
