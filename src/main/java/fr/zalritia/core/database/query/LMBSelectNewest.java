/*
 * Orders an LMBSelect by primary key, largest first, and caps it at a row count, so it yields the
 * models with the highest keys.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.core.database.callback.LMBRequestCallback;
import fr.zalritia.datas.model.LMBMetaModel;

/**
 * Sélection des modèles les plus récents : les plus grandes clés primaires d'abord.
 */
public class LMBSelectNewest extends LMBSelect {

    /**
     * Without a count, only the single row with the highest key is requested.
     */
    public LMBSelectNewest(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta) {
        this(callback, meta, 1);
    }

    public LMBSelectNewest(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, int numberOfRequestedItems) {
        super(callback, meta);
        // Sets the row cap held by the inherited limit field of LMBSelect.
        this.limit = numberOfRequestedItems;
    }

    @Override
    protected String getOrderByClause(LMBMetaModel model) {
        return model.getSQLTable() + "." + model.getKeyName() + " DESC";
    }
}
