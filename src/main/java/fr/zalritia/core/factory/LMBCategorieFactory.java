/*
 * Builds LMBCategArticle models from back-office messages, copying a fixed set of named fields
 * rather than the whole message. Create and update read every field into locals first and only
 * then fill the model, so one missing or unreadable field makes the method log and return null
 * without building a model. Update keys the model by ref_externe instead of carrying ref_lmb, and
 * delete sends that key alone.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.datas.LMBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBCategorieFactory implements LMBFactory<LMBArticle> {

    /**
     * Seven fields are required. For example, a message with ref_lmb, lib and the first four
     * numbers but no parent_id_catalogue_categorie makes getLong throw on the last read, so the
     * result is null even though the other six were read.
     */
    public LMBMessageResult create(JSONObject json) {
        String refLmb, lib;
        long arbreGauche, arbreDroit, profondeur, ordreGeneral, parentIdCataCateg;
        try {
            refLmb = json.getString("ref_lmb");
            lib = json.getString("lib");
            arbreGauche = json.getLong("arbre_gauche");
            arbreDroit = json.getLong("arbre_droit");
            profondeur = json.getLong("profondeur");
            ordreGeneral = json.getLong("ordre_general");
            parentIdCataCateg = json.getLong("parent_id_catalogue_categorie");
        } catch (JSONException e) {
            LMBLog.e("LMBCategorieFactory", "create - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }
        // Each setData stores one value under the same key it had in the message.
        LMBCategArticle categ = new LMBCategArticle();
        categ.setData("ref_lmb", refLmb);
        categ.setData("lib", lib);
        categ.setData("arbre_gauche", arbreGauche);
        categ.setData("arbre_droit", arbreDroit);
        categ.setData("profondeur", profondeur);
        categ.setData("ordre_general", ordreGeneral);
        categ.setData("parent_id_catalogue_categorie", parentIdCataCateg);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, categ);
    }

    /**
     * Reads the same numbers as create, but lib is the only text field and ref_externe takes the
     * place of ref_lmb; keys outside these seven are ignored.
     */
    public LMBMessageResult update(JSONObject json) {
        long refExterne, arbreGauche, arbreDroit, profondeur, ordreGeneral, parentIdCataCateg;
        String lib;

        try {
            refExterne = json.getLong("ref_externe");
            lib = json.getString("lib");
            arbreGauche = json.getLong("arbre_gauche");
            arbreDroit = json.getLong("arbre_droit");
            profondeur = json.getLong("profondeur");
            ordreGeneral = json.getLong("ordre_general");
            parentIdCataCateg = json.getLong("parent_id_catalogue_categorie");
        } catch (JSONException e) {
            LMBLog.e("LMBCategorieFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBCategArticle categ = new LMBCategArticle();
        categ.setKeyValue(refExterne);
        categ.setData("lib", lib);
        categ.setData("arbre_gauche", arbreGauche);
        categ.setData("arbre_droit", arbreDroit);
        categ.setData("profondeur", profondeur);
        categ.setData("ordre_general", ordreGeneral);
        categ.setData("parent_id_catalogue_categorie", parentIdCataCateg);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, categ);
    }

    public LMBMessageResult delete(JSONObject json) {
        // Boxed Long holding the autoboxed getLong value; it cannot be null when used, since a
        // failed read returns first.
        Long refExterne;
        try {
            refExterne = json.getLong("ref_externe");
        } catch (JSONException e) {
            LMBLog.e("LMBCategorieFactory", "delete - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBCategArticle categ = new LMBCategArticle();
        categ.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, categ);
    }
}
