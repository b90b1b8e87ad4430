/*
 * Base type for extra-table operations, holding only the target table name.
 */
package fr.zalritia.datas.model.extras;

public abstract class LMBExtra{

    public String table;

    public LMBExtra(String table) {
        this.table = table;
    }
}
