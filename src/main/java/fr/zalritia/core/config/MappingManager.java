/*
 * Reads and writes configuration variables, routing each one by its scope. GLOBAL values are
 * stored as strings in the app's default SharedPreferences file, ENTREPRISE values go through the
 * cache of a profile, and USER values go through the user cache. The profile field is optional: on
 * the first ENTREPRISE access it is filled from the active profile and kept for later calls on the
 * same instance. Global reads fall back to RoverCashConfig.DEFAULT_CONFIG when the key is missing,
 * and to the variable's default when the text is blank. Every write commits synchronously and
 * reports success.
 */
package fr.zalritia.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.cache.EntrepriseCache;
import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MappingManager {
    private RoverCashProfile profile = null;

    public MappingManager() {
    }

    public MappingManager(RoverCashProfile profile) {
        this.profile = profile;
    }

    /**
     * For GLOBAL, a stored "12" is passed to castValue, while "" or whitespace yields
     * getDefaultValue(); for ENTREPRISE and USER, the cache's value is returned through an
     * unchecked cast to T.
     */
    public <T> T getVariableValue(RoverCashVariable<T> variable){
        T value = null;
        switch (variable.getScope()){
            case GLOBAL:
                String valueStr = getValue(variable.getKey());
                if(StringUtils.isBlank(valueStr)){
                    value = variable.getDefaultValue();
                } else {
                    value = variable.castValue(valueStr);
                }
                break;
            case ENTREPRISE:
                // Stores the active profile in the field, so this instance keeps using that
                // profile even if the active profile changes later.
                if(profile == null) profile = RoverCashConfig.Profiles.getActiveProfile();
                value = (T) EntrepriseCache.getCache(profile).getVariableValue(variable);
                break;
            case USER:
                value = (T) UserCache.getCache().getVariableValue(variable);
                break;
        }
        return value;
    }

    public <T> boolean eraseVariableValue(RoverCashVariable<T> variable){
        LMBLog.d(getClass().getSimpleName(), "Erasing value for variable "+variable.getKey());
        boolean success = false;
        switch (variable.getScope()){
            case GLOBAL:
                // Writing null through putString removes the key, so later reads fall back to
                // DEFAULT_CONFIG and then to the variable default.
                success = setValue(variable.getKey(),null);
                break;
            case ENTREPRISE:
                if(profile == null) profile = RoverCashConfig.Profiles.getActiveProfile();
                success = EntrepriseCache.getCache(profile).setVariableValue(variable, null);
                break;
            case USER:
                success = UserCache.getCache().setVariableValue(variable, null);
                break;
        }
        return success;
    }


    public <T> boolean setVariableValue(RoverCashVariable<T> variable, T value){
        boolean success = false;
        // isConsistent gates every scope; a rejected value is logged, nothing is written, and the
        // method returns false.
        if(!variable.isConsistent(value)){
            LMBLog.e(getClass().getSimpleName(), "New variable value "+ value+" ("+value.getClass().getSimpleName()+") is inconsistent for variable "+ variable.getKey()+ " ("+variable.getMeta().getSimpleName()+")");
        } else {

            switch (variable.getScope()) {
                case GLOBAL:
                    // Globals are stored as String.valueOf(value), and getVariableValue later
                    // turns that text back into T through castValue.
                    success = setValue(variable.getKey(), String.valueOf(value));
                    break;
                case ENTREPRISE:
                    if (profile == null) profile = RoverCashConfig.Profiles.getActiveProfile();
                    // When no active profile exists, ENTREPRISE writes are skipped and the method
                    // reports false.
                    if(profile != null) {
                        success = EntrepriseCache.getCache(profile).setVariableValue(variable, variable.castValue(value));
                    }
                    break;
                case USER:
                    success = UserCache.getCache().setVariableValue(variable, variable.castValue(value));
                    break;
            }
        }
        return success;
    }


    /**
     * Writes every entry as its toString() text within one editor, so all of them land in a single
     * commit.
     */
    private boolean setValues(Map<String, Object> data){
        String app_name = CommonsCore.getDefaultPrefsName();
        SharedPreferences sharedPref = fr.zalritia.core.CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
        Editor sharedPrefEditor = sharedPref.edit();

        for (String key : data.keySet()) {
            sharedPrefEditor.putString(key, data.get(key).toString());
         }
        // commit writes synchronously and returns whether the change was persisted, which becomes
        // the caller's success flag.
        return sharedPrefEditor.commit();
    }


    private boolean setValue(String key, String string){
        String app_name = CommonsCore.getDefaultPrefsName();
        SharedPreferences sharedPref = fr.zalritia.core.CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
        Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putString(key, string);
        return sharedPrefEditor.commit();
    }

    /**
     * Has the same effect as setValue(key, null): the key is removed from the preferences file.
     */
    private boolean eraseValue(String key){
        String app_name = CommonsCore.getDefaultPrefsName();
        SharedPreferences sharedPref = fr.zalritia.core.CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
        Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putString(key, null);
        return sharedPrefEditor.commit();
    }

    private String getValue(String key){
        String currentPref = "";
        String app_name = CommonsCore.getDefaultPrefsName();
        try {
            SharedPreferences sharedPref = fr.zalritia.core.CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
            // A key missing from the file falls back to its DEFAULT_CONFIG entry; a blank or null
            // result is then normalised to "".
            currentPref = sharedPref.getString(key, RoverCashConfig.DEFAULT_CONFIG.get(key));
            if(!StringUtils.isNotBlank(currentPref)){
                currentPref = "";
            }
        } catch (Exception e) {
            currentPref = "";
        }
        return currentPref;
    }

    private Map<String, String> getAllValues(){
        Map<String, String> result = new HashMap<>(0);
        String app_name = CommonsCore.getDefaultPrefsName();

        SharedPreferences sharedPref = fr.zalritia.core.CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
        Map<String ,?> all = sharedPref.getAll();

        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Null values are rendered as the text "null" so that every entry in the result holds
            // a string.
            result.put(entry.getKey(), (entry.getValue() == null) ? "null" : entry.getValue().toString());
        }

        return result;
    }

    public boolean clearAllValues(){
        LMBLog.w("MappingManager", "Clearing all data in the SharedPreferences");
        boolean result = false;
        String app_name = CommonsCore.getDefaultPrefsName();
        SharedPreferences sharedPref =
                CommonsCore.getContext().getSharedPreferences(app_name, Context.MODE_PRIVATE);
        // clear removes every key in this preferences file, not only variable keys; afterwards
        // global reads fall back to DEFAULT_CONFIG.
        if(sharedPref.edit().clear().commit()) {
            LMBLog.i("MappingManager", "SharedPreferences cleared");
            result = true;
        } else {
            LMBLog.w("MappingManager", "SharedPreferences not cleared");
        }
        return result;
    }
}
