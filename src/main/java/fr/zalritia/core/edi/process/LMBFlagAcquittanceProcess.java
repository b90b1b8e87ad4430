/*
 * Marks received-queue messages as acquitted in the profile's database with a single update over
 * their ids. Returns true once the update has been issued. A null or empty list touches nothing
 * and returns false.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessage;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.List;

public class LMBFlagAcquittanceProcess extends LMBProcess<List<LMBMessage>, Boolean> {
    public LMBFlagAcquittanceProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Boolean process(List<LMBMessage> data) {
        LMBLog.i(TAG, "Starting update of acquitted messages");
        boolean flagged;

        if (data == null || data.isEmpty()) {
            LMBLog.w(TAG, "No messages to be flagged");
            flagged = false;
        } else {
            // Builds the SQL IN list. For ids 3 and 7 the builder holds "(3,7," after the loop.
            StringBuilder idsMessages = new StringBuilder("(");
            for (int i = 0, size = data.size(); i < size; i++) {
                LMBMessage message = data.get(i);
                idsMessages.append(message.getId_message()).append(",");
            }
            // Dropping the last character turns "(3,7," into "(3,7)". The non-empty check above
            // guarantees that this character is a comma, not the opening parenthesis.
            idsMessages.deleteCharAt(idsMessages.length() - 1).append(")"); // FIXME this is a dirty way to build this array !
            LMBLog.d(TAG, "Messages to be flaged as acquitted : " + idsMessages.toString());

            QueryExecutor.rawQuery(
                    LMBDatabase.getInstance().get(context, profile).getDatabase(),
                    "update edi_messages_recu_queue set acquitted='1' where id_message in "+idsMessages.toString()+";"
            );

            flagged = true;
        }

        return flagged;
    }
}
