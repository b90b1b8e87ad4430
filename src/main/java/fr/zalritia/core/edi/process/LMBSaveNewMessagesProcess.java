/*
 * Turns each received JSON object into an LMBMessage flagged false/false, inserts the whole batch
 * into the profile's database in one call, and returns the created messages so later steps can
 * work on the same objects.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBCrud;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LMBSaveNewMessagesProcess extends LMBProcess<List<JSONObject>, List<LMBMessage>> {

    public LMBSaveNewMessagesProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public List<LMBMessage> process(List<JSONObject> productions) {
        LMBLog.i(TAG, "Processing " + productions.size() + " json objects received");
        List<LMBMessage> messages = new ArrayList<>(productions.size());
        // The index loop keeps input order, so the message at position i comes from the JSON
        // object at position i.
        for (int i = 0, productionLength = productions.size(); i < productionLength; i++) {
            JSONObject jsonProduction = productions.get(i);
            messages.add(new LMBMessage(jsonProduction, false, false));
        }

        // Java generics do not let a List<LMBMessage> stand in for a List<LMBCrud>, so a copy
        // typed by the supertype is built for the insert.
        List<LMBCrud> lmbCruds = new ArrayList<>(messages);
        LMBLog.i(TAG, "Inserting " + lmbCruds.size() + " new messages in queue");
        QueryExecutor.insertList(LMBDatabase.getInstance().get(context, profile).getDatabase(), lmbCruds);
        // The returned list holds the same instances that were just handed to the insert.
        return messages;
    }

}
