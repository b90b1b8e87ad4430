/*
 * Builds LMBClient models and the related LMBClientCategorie, LMBClientAchat and LMBClientAvoir
 * models from back-office messages. Each create copies the message data through
 * FactoryUtils.jsonToMap, each update adds the ref_externe key to that data, and each delete sends
 * the key alone. When ref_externe cannot be read, deleteCateg returns null, while update,
 * updateCateg, deleteAchat, updateAvoir and deleteAvoir log the error and still return their
 * result without setting a key. The image methods always return null.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBClientAchat;
import fr.zalritia.core.model.LMBClientAvoir;
import fr.zalritia.core.model.LMBClientCategorie;
import fr.zalritia.datas.LMBLog;

import org.json.JSONObject;

public class LMBClientFactory implements LMBFactory<LMBClient> {

    public LMBClientFactory() {}

    /**
     * Fills nom_complet when the message gives it empty by joining nom and prenom with a space:
     * nom "A" and prenom "B" give "A B". Then date_modification takes the value of date_creation.
     * Both steps share one try, so an exception in the name check skips the date copy, yet the
     * client is still returned as CREATED.
     */
    public LMBMessageResult create(JSONObject json) {
        LMBClient client = new LMBClient();
        client.setDatas(FactoryUtils.jsonToMap(json));
        try {
            if (client.getData("nom_complet").toString().isEmpty()) {
                client.setData("nom_complet", client.getDataAsString("nom") + " " + client.getDataAsString("prenom"));
            }
            client.setData("date_modification", client.getDataAsString("date_creation"));
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, client);
    }

    /**
     * The result type is UPDATED_CLEAR_EXTRAS, unlike the updates for categories and avoirs, which
     * use UPDATED_NOT_CLEAR_EXTRAS.
     */
    public LMBMessageResult update(JSONObject json) {
        LMBClient client = new LMBClient();
        client.setDatas(FactoryUtils.jsonToMap(json));
        try {
            long refExterne = json.getLong("ref_externe");
            client.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        // This name check runs outside any try, so an exception it raises leaves the method;
        // date_modification is not touched on update.
        if (client.getData("nom_complet").toString().isEmpty()) {
            client.setData("nom_complet", client.getDataAsString("nom") + " " + client.getDataAsString("prenom"));
        }
        LMBMessageResult messageResult = new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_CLEAR_EXTRAS, client);
        return messageResult;
    }

    public LMBMessageResult createCateg(JSONObject json) {
        LMBClientCategorie categorie = new LMBClientCategorie();
        categorie.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, categorie);
    }

    public LMBMessageResult updateCateg(JSONObject json) {
        LMBClientCategorie categorie = new LMBClientCategorie();
        categorie.setDatas(FactoryUtils.jsonToMap(json));
        try {
            long refExterne = json.getLong("ref_externe");
            categorie.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, categorie);
    }

    /**
     * The only delete in this class that returns null when ref_externe cannot be read.
     */
    public LMBMessageResult deleteCateg(JSONObject json) {
        LMBClientCategorie categorie = new LMBClientCategorie();
        try {
            long refExterne = json.getLong("ref_externe");
            categorie.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, categorie);
    }

    /**
     * Returns null, the same outcome as an operation a factory does not handle.
     */
    public LMBMessageResult createImg(JSONObject json) {
        return null;
    }

    public LMBMessageResult deleteImg(JSONObject json) {
        return null;
    }

    public LMBMessageResult createAchat(JSONObject json) {
        LMBClientAchat achat = new LMBClientAchat();
        achat.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, achat);
    }

    /**
     * A failed key read is only logged, and a DELETED result is still returned with no key set.
     */
    public LMBMessageResult deleteAchat(JSONObject json) {
        LMBClientAchat achat = new LMBClientAchat();
        try {
            long refExterne = json.getLong("ref_externe");
            achat.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, achat);
    }

    public LMBMessageResult createAvoir(JSONObject json) {
        LMBClientAvoir avoir = new LMBClientAvoir();
        avoir.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, avoir);
    }

    public LMBMessageResult updateAvoir(JSONObject json) {
        LMBClientAvoir avoir = new LMBClientAvoir();
        avoir.setDatas(FactoryUtils.jsonToMap(json));
        try {
            long refExterne = json.getLong("ref_externe");
            avoir.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, avoir);
    }

    public LMBMessageResult deleteAvoir(JSONObject json) {
        LMBClientAvoir avoir = new LMBClientAvoir();
        try {
            long refExterne = json.getLong("ref_externe");
            avoir.setKeyValue(refExterne);
        } catch (Exception e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, avoir);
    }
}
