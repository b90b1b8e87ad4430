/*
 * Lazily created singleton that reports the current value of every configured variable as a custom
 * "user_preferences" event. sendToLmb does nothing unless the active profile is an LMBProfile;
 * otherwise it queues the event for saving. The event later calls getParams, which resolves each
 * variable through a new MappingManager. The empty reference and the -1 reference type mean the
 * event is not tied to any stored record.
 */
package fr.zalritia.core.config;

import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListPreferences implements LMBEventMaker {
    private static ListPreferences SINGLETON = null;
    private static final String EVT_PREFERENCE_NAME = "user_preferences";

    /**
     * Fetched once when the singleton is built and reused for every later getParams call.
     */
    private List<RoverCashVariable> preferences;

    private ListPreferences() {
        preferences = RoverCashConfig.Variables.getRoverCashVariables();
    }

    public static void sendToLmb(){
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) profile, getInstance());
            MetaFront.queueSaveOperation(event);
        }
    }

    public static ListPreferences getInstance(){
        if(SINGLETON == null){
            SINGLETON = new ListPreferences();
        }
        return SINGLETON;
    }

    @Override
    public String getRefLmb(){
        return "";
    }

    @Override
    public String getEvtModelName(){
        return EVT_PREFERENCE_NAME;
    }

    @Override
    public int getIdRefType(){
        return -1;
    }

    @Override
    public Map<String, Object> getParams(){
        Map<String,Object> params = new HashMap<>();
        MappingManager mg = new MappingManager();

        for(RoverCashVariable variable : preferences){
            // Values are keyed by variable key, so if two variables share a key, the later one in
            // the list wins.
            params.put(variable.getKey(), mg.getVariableValue(variable));
        }

        return params;
    }
}
