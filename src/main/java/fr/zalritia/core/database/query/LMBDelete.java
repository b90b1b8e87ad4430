/*
 * A queued query that deletes the given model's row; toString names the class and the model's
 * table.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.datas.model.LMBCrud;

public class LMBDelete extends LMBQuery {

    private final LMBCrud model;

    public LMBDelete(LMBCrud model) {
        this.model = model;
    }

    public LMBCrud getModel() {
        return model;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + model.getSQLTable();
    }
}
