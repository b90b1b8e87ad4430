/*
 * Turns incoming JSON messages about suppliers and supplier categories into model objects wrapped
 * in LMBMessageResult, tagged as created, updated or deleted. Each method builds a fresh model and
 * fills its data from the JSON map through FactoryUtils. Updates and deletes take the model key
 * from the "ref_externe" field. Nothing is saved here; the caller acts on the returned result
 * type.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMFournisseur;
import fr.zalritia.datas.model.LMFournisseurCategorie;

import org.json.JSONObject;

public class LMBFournisseurFactory implements LMBFactory<LMFournisseur>{

    @Override
    public LMBMessageResult create(JSONObject json) {
        LMFournisseur fournisseur = new LMFournisseur();
        fournisseur.setDatas(FactoryUtils.jsonToMap(json));
        // A new supplier gets its modification date set equal to its creation date. If reading or
        // setting it throws, the error is only logged and the supplier is still returned as
        // CREATED.
        try{ fournisseur.setData("date_modification", fournisseur.getDataAsString("date_creation")); }catch (Exception e){ LMBLog.exception("Exception", e.getMessage(), e); }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, fournisseur);
    }

    @Override
    public LMBMessageResult update(JSONObject json) {
        LMFournisseur fournisseur = new LMFournisseur();
        fournisseur.setDatas(FactoryUtils.jsonToMap(json));
        // If "ref_externe" is missing or not a number, the error is only logged and the result is
        // still returned, with the key left unset.
        try{ fournisseur.setKeyValue(json.getLong("ref_externe")); }catch (Exception e){ LMBLog.exception("Exception", e.getMessage(), e); }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, fournisseur);
    }

    //Fournisseur Categorie:

    public  LMBMessageResult createCateg(JSONObject json){
        LMFournisseurCategorie fournisseurCategorie = new LMFournisseurCategorie();
        fournisseurCategorie.setDatas(FactoryUtils.jsonToMap(json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, fournisseurCategorie);
    }

    public  LMBMessageResult updateCateg(JSONObject json){
        LMFournisseurCategorie fournisseurCategorie = new LMFournisseurCategorie();
        fournisseurCategorie.setDatas(FactoryUtils.jsonToMap(json));
        try{ fournisseurCategorie.setKeyValue(json.getLong("ref_externe")); }catch (Exception e){ LMBLog.exception("Exception", e.getMessage(), e); }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, fournisseurCategorie);
    }

    /**
     * Deleting a category needs only its key, so none of the message's other fields are copied.
     */
    public  LMBMessageResult deleteCateg(JSONObject json){
        LMFournisseurCategorie fournisseurCategorie = new LMFournisseurCategorie();
        // Unlike the update methods, a missing or unreadable "ref_externe" makes this return null
        // instead of a result.
        try{ fournisseurCategorie.setKeyValue(json.getLong("ref_externe")); }catch (Exception e){ LMBLog.exception("Exception", e.getMessage(), e);return null; }
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, fournisseurCategorie);
    }

}
