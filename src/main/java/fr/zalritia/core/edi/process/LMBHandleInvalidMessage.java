/*
 * Records a queued message whose JSON could not be parsed and returns the matching error code.
 * Blank input, meaning null, empty or whitespace only, stores nothing and gives UNKNOWN. Any other
 * text is saved as a CUSTOM event holding a dump with the event_invalid_json type, the current
 * time and the raw content, and INVALID_JSON is returned.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.model.LMBDumpLogs;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.profile.LMBProfile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LMBHandleInvalidMessage extends LMBProcess<String, LMBEvent.Error> {
    public LMBHandleInvalidMessage(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public LMBEvent.Error process(String data) {
        LMBEvent.Error errorNum;

        if (StringUtils.isBlank(data)) {
            errorNum = LMBEvent.Error.UNKNOWN;
        } else {
            // Store event in DB
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat formatter = LMBDateFormatters.getFormatterForRequest();
            LMBDumpLogs dumpLogs = new LMBDumpLogs();
            dumpLogs.setData("type", "event_invalid_json");
            dumpLogs.setData("datetime", formatter.format(date));
            dumpLogs.setData("content", data);

            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, profile, dumpLogs);
            // Inserts through DatabaseMaster's database for the profile, not through LMBDatabase
            // as the other processes do.
            QueryExecutor.insert(DatabaseMaster.getInstance().getDatabase(profile), event);

            errorNum = LMBEvent.Error.INVALID_JSON;
        }

        return errorNum;
    }
}
