/*
 * Pairs a meta-model class with an LMBSelect that has no callback. Callers get the SQL through
 * toSqliteRequest and the class through getMetaModelClass.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.datas.model.LMBMetaModel;

/**
 * Sélection exécutée sur-le-champ par {@link fr.zalritia.core.database.UIFront}, sans callback.
 */
public class LMBSimpleSelect<T extends LMBMetaModel> extends LMBQuery {

    private final Class<T> metaModelClass;
    private final LMBSelect select;

    public LMBSimpleSelect(Class<T> meta) {
        this(meta, null);
    }

    public LMBSimpleSelect(Class<T> meta, String whereClause) {
        this.metaModelClass = meta;
        // The inner select gets a null callback, and a null whereClause is passed on to it
        // unchanged.
        this.select = new LMBSelect(null, meta, whereClause);
    }

    /**
     * Forwards to the inner select, so it must be called before toSqliteRequest for the ordering
     * to appear in the SQL.
     */
    public void setOrderByClause(String orderByClause) {
        select.setOrderByClause(orderByClause);
    }

    public Class<T> getMetaModelClass() {
        return metaModelClass;
    }

    public String toSqliteRequest() {
        return select.toSqliteRequest();
    }
}
