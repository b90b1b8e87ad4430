/*
 * Handles a catalogue purge order. It flags the catalogue as reset through MappingManager, then
 * posts message 8 on a main-looper handler via RoverCashMessageService, with the order's
 * full_delete value as arg1. If full_delete can't be read, MASK_SIMPLE_DELETE is posted instead
 * and the flag is not set. It always returns null.
 */
package fr.zalritia.core.factory;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.datas.LMBLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueFactory implements LMBFactory<LMBArticle> {

    public static final int MASK_FULL_DELETE = 64+5;
    public static final int MASK_SIMPLE_DELETE = 32+19;

    public LMBMessageResult delete(JSONObject pJSONObject) {
        LMBLog.i("CatalogueFactory", "Catalogue purge order received");
        try {
            int full_delete = (int) pJSONObject.get("full_delete");

            //On set la variable qui indique si le catalogue a été vidé
            MappingManager mappingManager = new MappingManager();
            mappingManager.setVariableValue(RoverCashConfig.Variables.CATALOGUE_AS_BEEN_RESTED, true);

            //On emet un message pour que la fonction de suppression du catalogue soit appelé
            Message m = Message.obtain(new Handler(Looper.getMainLooper()), 8, full_delete, -1, null);
            RoverCashMessageService.getInstance().post(m);
        } catch (JSONException e) {
            e.printStackTrace();
            // This is reached before the flag is written, so this path only posts the fallback
            // mask.
            Message m = Message.obtain(new Handler(Looper.getMainLooper()), 8, MASK_SIMPLE_DELETE, -1, null);
            RoverCashMessageService.getInstance().post(m);
        }
        return null;
    }
}
