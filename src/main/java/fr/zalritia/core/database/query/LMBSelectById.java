/*
 * Narrows an LMBSelect to the one row whose primary key equals the given id. It supplies only the
 * WHERE clause, and the superclass builds the rest of the request.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.core.database.callback.LMBRequestCallback;
import fr.zalritia.datas.model.LMBMetaModel;

/**
 * Sélection du modèle dont la clé primaire vaut l'id donné.
 */
public class LMBSelectById extends LMBSelect {

    private final long id;

    public LMBSelectById(LMBRequestCallback callback, Class<? extends LMBMetaModel> meta, long id) {
        super(callback, meta);
        this.id = id;
    }

    @Override
    protected String getWhereClause(LMBMetaModel model) {
        return model.getSQLTable() + "." + model.getKeyName() + "=" + id;
    }
}
