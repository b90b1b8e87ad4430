/*
 * Maps tariff JSON messages to LMTarifs models inside LMBMessageResult for create, update and
 * delete. Update and delete read the "ref_externe" key before building anything.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMTarifs;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBTarifsFactory implements LMBFactory<LMBMetaModel> {

    @Override
    public LMBMessageResult create(JSONObject json) {
        LMTarifs tarif = new LMTarifs();
        tarif.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, tarif);
    }

    @Override
    public LMBMessageResult update(JSONObject json) {
        // The key is read first, so a missing or non-numeric "ref_externe" logs the JSONException
        // and returns null before any model is built.
        long id;
        try {
            id = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e("LMBTarifsFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }
        LMTarifs tarif = new LMTarifs();
        // The full data map is copied as well as the key, so the update carries every field of the
        // message.
        tarif.setDatas(FactoryUtils.jsonToMap(json));
        tarif.setKeyValue(id);

        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, tarif);    }

    @Override
    public LMBMessageResult delete(JSONObject json) {
        long id;
        try {
            id = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e("LMBTarifsFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        // Deletion needs only the key; the message's other fields are not copied.
        LMTarifs tarif = new LMTarifs();
        tarif.setKeyValue(id);

        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, tarif);
    }
}
