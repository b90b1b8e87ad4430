/*
 * Builds LMBConstructeur models from back-office messages by picking named fields out of the JSON
 * rather than copying the whole message. Each method reads all its fields into locals first and
 * only then creates the model, so a message missing any field yields null and no model is built.
 * Delete and resync are not overridden here, so they give the interface's null.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.datas.LMBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBBrandFactory implements LMBFactory<LMBConstructeur> {

    /**
     * Needs ref_lmb, lib_marque and actif; any other keys in the message are ignored.
     */
    public LMBMessageResult create(JSONObject json) {
        String refLmb;
        String libMarque;
        boolean actif;
        try {
            refLmb = json.getString("ref_lmb");
            libMarque = json.getString("lib_marque");
            actif = json.getBoolean("actif");
        } catch (JSONException e) {
            LMBLog.e("LMBBrandFactory", "create - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBConstructeur marque = new LMBConstructeur();
        marque.setData("ref_lmb", refLmb);
        marque.setData("lib_marque", libMarque);
        marque.setData("actif", actif);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, marque);
    }

    /**
     * The model is keyed by ref_externe and carries no ref_lmb, only lib_marque and actif.
     */
    public LMBMessageResult update(JSONObject json) {
        long refExterne;
        String libMarque;
        boolean actif;
        try {
            refExterne = json.getLong("ref_externe");
            libMarque = json.getString("lib_marque");
            actif = json.getBoolean("actif");
        } catch (JSONException e) {
            LMBLog.e("LMBBrandFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBConstructeur marque = new LMBConstructeur();
        marque.setKeyValue(refExterne);
        marque.setData("lib_marque", libMarque);
        marque.setData("actif", actif);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, marque);
    }
}
