/*
 * Reads every row of the enterprise configuration table into a map from configuration key to
 * value. The map is empty when the table has no rows.
 */
package fr.zalritia.core.edi.process;

import android.content.Context;

import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBLoadAppValues extends LMBProcess<Void, Map<String, Object>> {
    private static final String CONFIGURATIONS_TABLE = "entreprise_configurations";
    private static final String CONFIGURATION_KEY = "configuration_key";
    private static final String CONFIGURATION_VALUE = "configuration_value";

    public LMBLoadAppValues(Context context, LMBProfile profile) {
        super(context, profile);
    }

    @Override
    public Map<String, Object> process(Void data) {
        String appValuesRequest = "select * from "+CONFIGURATIONS_TABLE;
        List<HashMap<String, Object>> result = QueryExecutor.rawSelect(LMBDatabase.getInstance().get(context, profile).getDatabase(), appValuesRequest);

        Map<String, Object> cache = new HashMap<>(0);

        for (Map<String, Object> configuration: result) {
            // String.valueOf turns a missing key into "null". When two rows share a key, the later
            // row in the result overwrites the earlier one.
            String key = String.valueOf(configuration.get(CONFIGURATION_KEY));
            Object value = configuration.get(CONFIGURATION_VALUE);

            cache.put(key, value);
        }

        return cache;
    }
}
