/*
 * Turns back-office messages about article reviews into LMAvisArticle models, each wrapped in an
 * LMBMessageResult whose type is CREATED, UPDATED_CLEAR_EXTRAS or DELETED. The three methods have
 * names of their own, so the create, update, delete and resync inherited from LMBFactory keep the
 * interface defaults and give null.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.MetaFilter.LMBConstructeur;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMAvisArticle;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBAvisFactory implements LMBFactory<LMBConstructeur> {

    /**
     * The message's fields, as mapped by FactoryUtils.jsonToMap, become the review's data; no key
     * is needed for a create.
     */
    public LMBMessageResult createAvisArticle(JSONObject json){
        LMAvisArticle avisArticle = new LMAvisArticle();
        avisArticle.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, avisArticle);
    }

    /**
     * Reads ref_externe before building anything. If it is missing or org.json cannot read it as a
     * number, the error is logged and null is returned instead of a result.
     */
    public LMBMessageResult updateAvisArticle(JSONObject json){
        long refExterne;
        try {
            refExterne = json.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBArticleFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMAvisArticle avisArticle = new LMAvisArticle();
        avisArticle.setDatas(FactoryUtils.jsonToMap(json));
        avisArticle.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_CLEAR_EXTRAS, avisArticle);
    }

    /**
     * The delete result carries only the key value; no other field of the message is read.
     */
    public LMBMessageResult deleteAvisArticle(JSONObject json) {
        long refExterne;
        try {
            refExterne = json.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBArticleFactory", "delete - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMAvisArticle avisArticle = new LMAvisArticle();
        avisArticle.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, avisArticle);

    }

}
