/*
 * Pairs a meta-model class with an LMBSelectById that has no callback, exposing its SQL and the
 * class separately.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.datas.model.LMBMetaModel;

/**
 * Sélection par clé primaire exécutée sur-le-champ par {@link fr.zalritia.core.database.UIFront}.
 */
public class LMBSimpleSelectById<T extends LMBMetaModel> extends LMBQuery {

    private final Class<T> metaModelClass;
    private final LMBSelectById select;

    public LMBSimpleSelectById(Class<T> meta, long id) {
        this.metaModelClass = meta;
        // A null callback is passed, so the query is used only for its SQL text.
        this.select = new LMBSelectById(null, meta, id);
    }

    public Class<T> getMetaModelClass() {
        return metaModelClass;
    }

    public String toSqliteRequest() {
        return select.toSqliteRequest();
    }
}
