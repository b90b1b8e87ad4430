package fr.zalritia.core.factory;

import fr.zalritia.datas.model.LMBMetaModel;

/**
 * Marker type with no methods; each factory declares its own operations by name.
 */
public interface LMBFactory<T extends LMBMetaModel> {
}
