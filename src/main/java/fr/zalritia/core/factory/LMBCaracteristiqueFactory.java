/*
 * Builds LMCaracteristique models from back-office messages, typed against the general
 * LMBMetaModel. Create copies the message data as mapped by FactoryUtils.jsonToMap, update does
 * the same and also sets the key from ref_externe, and delete sends only that key. Update and
 * delete log and return null when ref_externe is missing or not numeric.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMCaracteristique;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBCaracteristiqueFactory implements LMBFactory<LMBMetaModel> {

    public LMBCaracteristiqueFactory() {
    }

    public LMBMessageResult create(JSONObject json) {
        LMCaracteristique caracteristique = new LMCaracteristique();
        caracteristique.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, caracteristique);
    }

    /**
     * The key is read before any model is built, so a message without a readable ref_externe ends
     * here with null and nothing else is done.
     */
    public LMBMessageResult update(JSONObject json) {
        long refExterne;
        try {
            refExterne = json.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBCaracteristiqueFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMCaracteristique caracteristique = new LMCaracteristique();
        caracteristique.setDatas(FactoryUtils.jsonToMap(json));
        caracteristique.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, caracteristique);
    }

    /**
     * The result holds a model with only the key set; no other field of the message is read.
     */
    public LMBMessageResult delete(JSONObject json) {
        long refExterne;
        try {
            refExterne = json.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBCaracteristiqueFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMCaracteristique caracteristique = new LMCaracteristique();
        caracteristique.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, caracteristique);
    }
}
