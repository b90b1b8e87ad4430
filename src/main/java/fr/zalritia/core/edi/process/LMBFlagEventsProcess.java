/*
 * Marks events in the send queue as sent by setting etat to '1' and stamping date_sent, with one
 * update over the given row ids. Returns true once the update is issued. A null or empty id list
 * makes no update and returns false.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;
import android.util.Log;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LMBFlagEventsProcess extends LMBProcess<List<Long>, Boolean> {
    public LMBFlagEventsProcess(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Boolean process(List<Long> data) {
        LMBLog.i(TAG, "Flagging sent event as sent");
        boolean flagged = false;
        // size() < 1 is the empty case, and it leaves flagged false.
        if (data == null || data.size() < 1) {
            Log.w(TAG, "No event to be flagged as sent");
        } else {
            LMBLog.i(TAG, "Starting update of " + data.size() + " pushed messages");

            // For ids 12 and 15 this gives "(12,15," and then "(12,15)" once the trailing comma is
            // removed. At least one id is guaranteed, so there is always a comma to drop.
            StringBuilder idsMessages = new StringBuilder("(");
            for (Long id : data) {
                idsMessages.append(id).append(",");
            }
            idsMessages.deleteCharAt(idsMessages.length() - 1).append(")"); // FIXME this is a dirty way to build this array !
            LMBLog.i(TAG, "Events to be flagged as sent : " + idsMessages.toString());

            // The time is formatted once, so every row in the batch gets the same date_sent, in
            // the request formatter's format.
            SimpleDateFormat dateFormat = LMBDateFormatters.getFormatterForRequest();
            Date date = Calendar.getInstance().getTime();
            String fDate = dateFormat.format(date);
            QueryExecutor.rawQuery(
                    LMBDatabase.getInstance().get(context, profile).getDatabase(),
                    "update edi_messages_envoie_queue set etat='1', date_sent='"+fDate+"' where id in "+idsMessages.toString()+";"
            );

            flagged = true;
        }

        return flagged;
    }
}
