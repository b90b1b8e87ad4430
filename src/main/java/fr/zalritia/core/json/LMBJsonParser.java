package fr.zalritia.core.json;

import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flattens a JSON object into an {@link LMBJsonObject}: each value is stored under its dotted
 * path ("datas.token"), array items under their index ("table.1"). Objects and arrays are also
 * stored whole under their own path.
 */
public class LMBJsonParser {

    public static LMBJsonObject parse(LMBJsonObject target, String prefix, JSONObjectParcelable json) {
        parseObject(target, prefix, json);
        return target;
    }

    private static void parseObject(LMBJsonObject target, String prefix, JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(target, prefix.isEmpty() ? key : prefix + "." + key, json.opt(key));
        }
    }

    private static void put(LMBJsonObject target, String path, Object value) {
        target.put(path, value);
        if (value instanceof JSONObject) {
            parseObject(target, path, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                put(target, path + "." + i, array.opt(i));
            }
        }
    }
}
