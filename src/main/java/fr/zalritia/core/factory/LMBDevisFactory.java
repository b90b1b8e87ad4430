/*
 * Builds LMBDevis documents from back-office messages, following the same steps as
 * LMBCommandeFactory: copy the message data, mirror ref_devis into ref_lmb, set VENDEUR_SYSTEM,
 * fall back to CLIENT_COMPTOIR when id_client is null, then parse payments and document lines.
 * Update needs ref_externe, reads it before anything is built, and returns null when it cannot be
 * read; delete sends only that key.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.document.LMBDevis;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.holder.ListClientsHolder;
import fr.zalritia.datas.holder.ListVendeursHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class LMBDevisFactory implements LMBFactory<LMBDevis> {

    public LMBDevisFactory() {}

    public LMBMessageResult create(JSONObject json) {
        LMBDevis devis = new LMBDevis();
        devis.setDatas(FactoryUtils.jsonToMap(json));
        devis.setData("ref_lmb",devis.getDataAsString("ref_devis"));
        // The no-argument constructor takes no vendeur, so VENDEUR_SYSTEM is applied here, after
        // the message data.
        devis.setVendeur(ListVendeursHolder.VENDEUR_SYSTEM);
        if(devis.getData("id_client") == null){
            devis.setClient(ListClientsHolder.CLIENT_COMPTOIR);
        }
        devis.setPayments(FactoryUtils.DocumentUtils.parsePaymentsFrom(devis,json));
        devis.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(devis,json));
        return new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, devis);
    }

    public LMBMessageResult update(JSONObject json) {
        long refExterne;
        try {
            refExterne  = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e("LMBDevisFactory", "update - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        LMBDevis devis = new LMBDevis();
        devis.setDatas(FactoryUtils.jsonToMap(json));
        // ref_lmb comes from ref_devis in the message while the key comes from ref_externe; the
        // two are separate fields.
        devis.setData("ref_lmb",devis.getDataAsString("ref_devis"));
        devis.setKeyValue(refExterne);
        devis.setVendeur(ListVendeursHolder.VENDEUR_SYSTEM);
        if(devis.getData("id_client") == null){
            devis.setClient(ListClientsHolder.CLIENT_COMPTOIR);
        }
        devis.setPayments(FactoryUtils.DocumentUtils.parsePaymentsFrom(devis,json));
        devis.setDocLines(FactoryUtils.DocumentUtils.parseDocLines(devis,json));
        // Sent as UPDATED_CLEAR_EXTRAS, the same type the order update uses.
        return new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_CLEAR_EXTRAS, devis);
    }

    public LMBMessageResult delete(JSONObject json) {
        long refExterne;
        try {
            refExterne  = json.getLong("ref_externe");
        }catch (JSONException e){
            LMBLog.e("LMBDevisFactory", "delete - error getting values from json");
            LMBLog.exception("Exception", e.getMessage(), e);
            return null;
        }

        // Only the key is set; payments and lines are not parsed for a delete.
        LMBDevis devis = new LMBDevis();
        devis.setKeyValue(refExterne);
        return new LMBMessageResult(LMBMessageResult.MessageResultType.DELETED, devis);
    }
}
