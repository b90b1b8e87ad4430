/*
 * Loads rows with traited '0' from the received queue, up to the current smart limit, and maps
 * each one to an LMBMessage in query order. A null or empty select gives an empty list, so the
 * result is never null. The time taken by the mapping is logged.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.core.edi.LMBSmartHandleLimit;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBLoadNewMessagesProcess extends LMBProcess<Void, List<LMBMessage>> {
    public LMBLoadNewMessagesProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public List<LMBMessage> process(Void data) {
        LMBLog.i(TAG, "Loading unread messages from queue");

        List<LMBMessage> messages = null;
        List<HashMap<String, Object>> hashMessages = QueryExecutor.rawSelect(
                LMBDatabase.getInstance().get(context, profile).getDatabase(),
                "select * from edi_messages_recu_queue where traited='0' limit "+LMBSmartHandleLimit.getInstance().getLimit()+";"
        );

        if (hashMessages == null || hashMessages.size() < 1) {
            LMBLog.i(TAG, "No messages to process in queue");
            messages = new ArrayList<>(0);
        } else {
            LMBLog.i(TAG, hashMessages.size() + " messages to handle");
            messages = new ArrayList<>(hashMessages.size());
            // Start time, used only for the duration logged after the loop.
            long x = System.currentTimeMillis();
            for (Map<String, Object> hashMessage: hashMessages) {
                LMBMessage message = LMBMessage.mapToMessage(hashMessage);
                LMBLog.d(TAG, "Message retrieved : " + message.getMessage().toString());
                messages.add(message);
            }
            LMBLog.i(TAG, "Retrieved to handle messages from queue within "+String.valueOf(System.currentTimeMillis() - x)+"ms");

        }

        return messages;
    }
}
