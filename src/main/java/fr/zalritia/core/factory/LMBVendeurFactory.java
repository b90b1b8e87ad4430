/*
 * Converts seller JSON messages into LMBVendeur models wrapped in LMBMessageResult for create,
 * update and delete. Update and delete set the model key from "ref_externe".
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBVendeur;
import fr.zalritia.datas.LMBLog;

import org.json.JSONObject;

public class LMBVendeurFactory implements LMBFactory<LMBVendeur>{

    @Override
    public LMBMessageResult create(JSONObject json) {
        LMBVendeur result = new LMBVendeur();
        result.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, result);
    }

    @Override
    public LMBMessageResult update(JSONObject json) {
        LMBVendeur result = new LMBVendeur();
        result.setDatas(FactoryUtils.jsonToMap(json));
        // Here the key is read from the converted data map rather than from the JSON object, and
        // no exception is caught in this method.
        long id = result.getDataAsLong("ref_externe");
        result.setKeyValue(id);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, result);
    }

    @Override
    public LMBMessageResult delete(JSONObject json) {
        LMBVendeur result = new LMBVendeur();
        // A missing or unreadable "ref_externe" is logged and yields null instead of a DELETED
        // result.
        try{ result.setKeyValue(json.getLong("ref_externe")); }catch (Exception e){ LMBLog.exception("Exception", e.getMessage(), e);return null; }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, result);
    }
}
