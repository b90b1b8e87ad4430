/*
 * Carries a model to update and a flag telling whether its extras are to be cleared. It builds no
 * SQL itself and only exposes both values to the code that executes it.
 */
package fr.zalritia.core.database.query;

import fr.zalritia.datas.model.LMBCrud;

public class LMBUpdate extends LMBQuery {

    private final LMBCrud model;
    private final boolean clearExtras;

    public LMBUpdate(LMBCrud model, boolean clearExtras) {
        this.model = model;
        this.clearExtras = clearExtras;
    }

    public LMBCrud getModel() {
        return model;
    }

    public boolean hasToClearExtras() {
        return clearExtras;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + model.getSQLTable();
    }
}
