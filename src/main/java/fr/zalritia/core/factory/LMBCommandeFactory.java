/*
 * Builds LMBCommande documents from back-office messages. Create and update copy the message data,
 * mirror ref_commande into ref_lmb, set ListVendeursHolder.VENDEUR_SYSTEM as vendeur, fall back to
 * CLIENT_COMPTOIR when id_client is null, and then parse payments and document lines from the same
 * JSON. Update first requires ref_externe and keys the order by it, while delete sends only that
 * key.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.document.LMBCommande;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBCommandeFactory implements LMBFactory<LMBCommande> {

    public LMBCommandeFactory() {}

    public LMBMessageResult create(JSONObject json) {
        LMBCommande commande = new LMBCommande(ListVendeursHolder.VENDEUR_SYSTEM);
        commande.setDatas(FactoryUtils.jsonToMap(json));
        commande.setData("ref_lmb",commande.getDataAsString("ref_commande"));
        // VENDEUR_SYSTEM is passed to the constructor and set again here, after the message data
        // has been applied.
        commande.setVendeur(ListVendeursHolder.VENDEUR_SYSTEM);
        // Only a null id_client triggers the fallback; any non-null value, such as 0, leaves
        // setClient uncalled.
        if(commande.getData("id_client") == null){
            commande.setClient(ListClientsHolder.CLIENT_COMPTOIR);
        }
        // Parsed last, from the original JSON, with the order itself passed in after its data,
        // vendeur and client are set.
        commande.setPayments(FactoryUtils.DocumentUtils.parsePaymentsFrom(commande,json));
        commande.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(commande,json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED,commande);
    }

    public LMBMessageResult update(JSONObject json) {
        LMBCommande commande;
        // The log tag is taken from the class name, LMBCommandeFactory.
        String classTag = LMBCommandeFactory.class.getSimpleName();
        long refExterne;
        try {
            refExterne  = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e(classTag, "update - error getting values from json");
            LMBLog.exception("JSONException", e.getMessage(), e);
            return null;
        }
        // The order is built only after ref_externe is read, so a failed read returns null without
        // building anything.
        commande = new LMBCommande(ListVendeursHolder.VENDEUR_SYSTEM);
        commande.setDatas(FactoryUtils.jsonToMap(json));
        commande.setData("ref_lmb",commande.getDataAsString("ref_commande"));
        commande.setKeyValue(refExterne);
        commande.setVendeur(ListVendeursHolder.VENDEUR_SYSTEM);
        if(commande.getData("id_client") == null){
            commande.setClient(ListClientsHolder.CLIENT_COMPTOIR);
        }
        commande.setPayments(FactoryUtils.DocumentUtils.parsePaymentsFrom(commande,json));
        commande.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(commande,json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_CLEAR_EXTRAS,commande);
    }

    public LMBMessageResult delete(JSONObject json) {
        LMBCommande commande;
        String classTag = LMBCommandeFactory.class.getSimpleName();
        long refExterne;
        try {
            refExterne  = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e(classTag, "delete - error getting values from json");
            LMBLog.exception("JSONException", e.getMessage(), e);
            return null;
        }
        commande = new LMBCommande(ListVendeursHolder.VENDEUR_SYSTEM);
        commande.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED,commande);
    }
}
