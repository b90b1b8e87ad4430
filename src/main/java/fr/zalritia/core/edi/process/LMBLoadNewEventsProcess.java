/*
 * Loads unsent events from the send queue, those with etat '0', up to the current smart limit. It
 * returns their parsed JSON in an array paired with their row ids in the same order. Rows whose
 * message is not valid JSON are left out of both halves and passed to handleInvalidMessage. With
 * no unsent rows, both halves are empty.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;
import android.util.Pair;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBSmartHandleLimit;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONArrayParcelable;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LMBLoadNewEventsProcess extends LMBProcess<Void, Pair<JSONArray, List<Long>>> {
    public LMBLoadNewEventsProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Pair<JSONArray, List<Long>> process(Void data) {
        LMBLog.i(TAG, "Trying to get events to send from queue");
        List<HashMap<String, Object>> messages = QueryExecutor.rawSelect(
                LMBDatabase.getInstance().get(context, profile).getDatabase(),
                "select id, message from edi_messages_envoie_queue where etat='0' limit "+LMBSmartHandleLimit.getInstance().getLimit()+";"
        );

        Pair<JSONArray, List<Long>> result = null;
        if (messages.size() < 1) {
            LMBLog.d(TAG, "No event to be sent");
            result = new Pair<>(new JSONArrayParcelable(), new ArrayList<Long>(0));
        } else {
            LMBLog.i(TAG, messages.size() + " events retrieved in queue");
            List<Long> ids = new ArrayList<>(messages.size());
            JSONArray values = new JSONArrayParcelable();
            for (HashMap<String, Object> message: messages) {
                String jsonMessage = message.get("message").toString();
                try {
                    // The message is parsed before its id is added. A parse failure therefore
                    // skips both, which keeps index i of the array matched with index i of the id
                    // list.
                    values.put(new JSONObjectParcelable(jsonMessage));
                    ids.add(Long.parseLong(message.get("id").toString()));
                } catch (JSONException e) {
                    LMBLog.e(TAG, "Invalid json message : "+jsonMessage);
                    LMBLog.exception("Exception", e.getMessage(), e);

                    handleInvalidMessage(Long.parseLong(message.get("id").toString()), jsonMessage);
                }
            }

            result = new Pair<>(values, ids);
        }

        return result;
    }

    /**
     * Stores the bad message through LMBHandleInvalidMessage and then moves the row's etat to the
     * returned error's code, so the etat = '0' select no longer picks it up.
     */
    private void handleInvalidMessage(long id, String messageJson) {
        LMBHandleInvalidMessage handleInvalidMessageProcess = new LMBHandleInvalidMessage(context, profile);
        LMBEvent.Error messageErrorType = handleInvalidMessageProcess.process(messageJson);
        LMBLog.e(TAG, "Invalid json message handling returned code : "+messageErrorType.code);

        // UNKNOWN is returned only for a blank message. Such a row keeps etat '0' and is selected
        // again on the next load.
        if (messageErrorType != LMBEvent.Error.UNKNOWN) {
            String rawUpdate = "update edi_messages_envoie_queue set etat='" + messageErrorType.code + "' where id=" + id + ";";
            QueryExecutor.rawQuery(LMBDatabase.getInstance().get(context, profile).getDatabase(), rawUpdate);
        }
    }
}
