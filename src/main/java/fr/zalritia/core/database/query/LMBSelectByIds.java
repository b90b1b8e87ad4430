/*
 * Narrows an LMBSelect to the rows whose primary key is in a list of ids, by supplying only the
 * WHERE clause.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.core.database.callback.LMBRequestCallback;
import fr.zalritia.datas.model.LMBMetaModel;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Sélection des modèles dont la clé primaire est dans la liste d'ids donnée.
 */
public class LMBSelectByIds extends LMBSelect {

    private final List<Long> ids;

    public LMBSelectByIds(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, List<Long> ids) {
        super(callback, meta);
        this.ids = ids;
    }

    @Override
    protected String getWhereClause(LMBMetaModel model) {
        // Ids [3, 7] on table "t" with key "id" give "t.id IN (3,7)", with the ids joined by
        // commas in list order.
        return model.getSQLTable() + "." + model.getKeyName() + " IN (" + StringUtils.join(ids, ',') + ")";
    }
}
