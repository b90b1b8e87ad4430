/*
 * Replaces the stored tax rates with the list sent in a resync message. It first deletes each tax
 * that LMBTaxe.getTVAS returns from the active database, then builds and saves a new LMBTaxe for
 * each entry of the "taxes" array.
 */
package fr.zalritia.core.factory;

import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBTaxe;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.LMTaxe;
import fr.zalritia.datas.model.saving.LMBSavingException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBTaxesFactory implements LMBFactory<LMBMetaModel>{

    @Override
    public LMBMessageResult resync(JSONObject json) {
        // Deletion runs before the array is read, so a message without a "taxes" array still
        // leaves the old taxes deleted.
        try {
            List<LMBTaxe> taxesS = LMBTaxe.getTVAS();
            for(LMTaxe taxe : taxesS){
                LMBQueryExecutor.deleteInActiveDatabase(taxe);
            }
            JSONArray tvas = json.getJSONArray("taxes");
            List<LMBMessageResult> toBeInserted = new ArrayList<>(tvas.length());
            for(int i = 0; i<tvas.length(); i++){
                JSONObject tva = tvas.getJSONObject(i);

                LMBTaxe taxe = new LMBTaxe();
                taxe.setDatas(FactoryUtils.jsonToMap(tva));
                // Each tax is saved as soon as it is built. If a later entry fails to parse or
                // save, the loop stops, the exception is printed, and only the earlier entries
                // remain stored.
                ModelSaver.save(taxe);

                toBeInserted.add(new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, taxe));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (LMBSavingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
