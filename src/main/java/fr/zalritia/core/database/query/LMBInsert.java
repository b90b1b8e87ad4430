/*
 * A queued query that inserts the given model as a row; toString names the class and the model's
 * table.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.datas.model.LMBCrud;

public class LMBInsert extends LMBQuery {

    private final LMBCrud model;

    public LMBInsert(LMBCrud model) {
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
