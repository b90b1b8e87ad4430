package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.model.LMBMetaModel;

import org.json.JSONObject;

/**
 * Applies a back-office message to the models of one kind. An operation that a factory does not
 * handle gives no result (null), as a factory does when the message cannot be read.
 */
public interface LMBFactory<T extends LMBMetaModel> {

    default LMBMessageResult create(JSONObject json) {
        return null;
    }

    default LMBMessageResult update(JSONObject json) {
        return null;
    }

    default LMBMessageResult delete(JSONObject json) {
        return null;
    }

    default LMBMessageResult resync(JSONObject json) {
        return null;
    }
}
