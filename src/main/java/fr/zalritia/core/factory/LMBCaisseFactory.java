/*
 * Builds LMBCaisse models from back-office messages for create, update and delete, each wrapped in
 * an LMBMessageResult. Update and delete take the key from ref_externe and return null when it
 * cannot be read, while create needs no key.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.datas.LMBLog;

import org.json.JSONObject;

public class LMBCaisseFactory implements LMBFactory<LMBCaisse> {


    public static final String CAISSE_AUXILIAIRE ="auxiliaire";

    public LMBCaisseFactory() {
    }

    public LMBMessageResult create(JSONObject json) {
        LMBCaisse lmbCaisse = new LMBCaisse();
        lmbCaisse.setDatas(FactoryUtils.jsonToMap(json));
        // Written after the message data, so this 0 is set last, over any statut_caisse the
        // message carries.
        lmbCaisse.setData("statut_caisse",0);
        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, lmbCaisse);
        return messageResult;
    }

    public LMBMessageResult update(JSONObject json) {
        LMBCaisse lmbCaisse = new LMBCaisse();
        lmbCaisse.setDatas(FactoryUtils.jsonToMap(json));
        // Catches any exception, not only JSONException. On failure the model already filled from
        // the message is dropped and null is returned.
        try{
            long refExterne = json.getLong("ref_externe");
            lmbCaisse.setKeyValue(refExterne);
        }catch (Exception e){
            LMBLog.exception("Exception", e.getMessage(),e);
            return null;
        }
        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, lmbCaisse);
        return messageResult;
    }

    /**
     * Only the key is set; the rest of the message is not read.
     */
    public LMBMessageResult delete(JSONObject json) {
        LMBCaisse lmbCaisse = new LMBCaisse();
        try{
            long refExterne = json.getLong("ref_externe");
            lmbCaisse.setKeyValue(refExterne);
        }catch (Exception e){
            LMBLog.exception("Exception", e.getMessage(),e);
            return null;
        }
        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, lmbCaisse);
        return messageResult;
    }
}
