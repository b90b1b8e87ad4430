/*
 * Event-only model for log dumps. It returns no column names, so its data reaches the event
 * message only through getEvtModelName and getParams. getParams copies type, file index, datetime
 * and content out of the stored data. The string constants name those data keys and the type
 * values.
 */
package fr.zalritia.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zalritia.datas.model.LMBMetaModel;

import java.util.HashMap;
import java.util.Map;

public class LMBDumpLogs extends LMBMetaModel implements Parcelable {

    public static final String EVT_MODEL_NAME = "dump_logs";

    public static final String TYPE = "type";
    public static final String TYPE_DATABASE = "database";
    public static final String TYPE_TABLET = "tablet";
    public static final String TYPE_TABLET_FILE_INDEX = "type_tablet_file_index";
    public static final String TYPE_TABLET_MAX_FILES = "max_files";

    public static final String TYPE_INGENICO = "ingenico";
    public static final String TYPE_EVENT_INVALID_JSON = "event_invalid_json";
    public static final String DATETIME = "datetime";
    public static final String CONTENT = "content";

    /**
     * Creates instances from a Parcel through the private constructor, which defers all reading to
     * LMBMetaModel.
     */
    public static final Parcelable.Creator<LMBDumpLogs> CREATOR = new Parcelable.Creator<LMBDumpLogs>() {
        @Override
        public LMBDumpLogs createFromParcel(Parcel source) {
            return new LMBDumpLogs(source);
        }

        @Override
        public LMBDumpLogs[] newArray(int size) {
            return new LMBDumpLogs[size];
        }
    };

    public LMBDumpLogs() {
    }

    private LMBDumpLogs(Parcel in) {
        super(in);
    }

    @Override
    public String getSQLTable() {
        return "";
    }

    @Override
    public String getEvtModelName() {
        return EVT_MODEL_NAME;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public String[] getDBModel() {
        return new String[0];
    }

    /**
     * Builds a new four-entry map on each call. The file index is read with getDataAsInt, so it
     * goes into the message as a number, while the other three go in as strings.
     */
    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>(4);
        params.put(TYPE, getDataAsString(TYPE));
        params.put(TYPE_TABLET_FILE_INDEX, getDataAsInt(TYPE_TABLET_FILE_INDEX));
        params.put(DATETIME, getDataAsString(DATETIME));
        params.put(CONTENT, getDataAsString(CONTENT));
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds no fields of its own to the parcel; everything is written by the parent.
        super.writeToParcel(dest, flags);
    }
}
