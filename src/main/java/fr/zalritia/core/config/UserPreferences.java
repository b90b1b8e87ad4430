/*
 * Lazily created singleton that exports and imports preferences as a custom "user_preferences"
 * event. getParams puts entreprise and global variables under top-level keys, and nests each
 * seller's user variables in a JSONObject stored under that seller's login. USER variables resolve
 * through a cache tied to the current seller. For that reason, export and import both switch the
 * current seller id in ListVendeursHolder to each seller in turn and invalidate UserCache before
 * touching values. Export restores the previous seller afterwards, while import leaves the current
 * id at -1.
 */
package fr.zalritia.core.config;

import fr.zalritia.core.config.cache.UserCache;
import fr.zalritia.core.config.variable.RoverCashVariable;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferences implements LMBEventMaker {
    private static UserPreferences SINGLETON = null;
    private static final String EVT_PREFERENCE_NAME = "user_preferences";

    /**
     * These three lists are fetched once in the constructor and split variables by scope for
     * export and import.
     */
    private List<RoverCashVariable> globalPreferences;
    private List<RoverCashVariable> userPreferences;
    private List<RoverCashVariable> entreprisePreferences;

    private UserPreferences() {
        entreprisePreferences = RoverCashConfig.Variables.getRoverCashEntrepriseVariables();
        globalPreferences = RoverCashConfig.Variables.getRoverCashGlobalVariables();
        userPreferences = RoverCashConfig.Variables.getRoverCashUserVariables();
    }

    public static void sendToLmb(){
        RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
        if(profile instanceof LMBProfile) {
            LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, (LMBProfile) profile, getInstance());
            MetaFront.queueSaveOperation(event);
        }
    }

    public static UserPreferences getInstance(){
        if(SINGLETON == null){
            SINGLETON = new UserPreferences();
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

        // Entreprise values go in first, so a global variable with the same key replaces the
        // entreprise value.
        for(RoverCashVariable variable : entreprisePreferences){
            params.put(variable.getKey(), mg.getVariableValue(variable));
        }

        for(RoverCashVariable variable : globalPreferences){
            params.put(variable.getKey(), mg.getVariableValue(variable));
        }

        // The selected seller is saved here because the loop below changes the current id.
        LMVendeur currentVendeur = ListVendeursHolder.getInstance().getCurrent();
        List<LMVendeur> vendeurs = ListVendeursHolder.getInstance().getList();
        for(LMVendeur v : vendeurs){
            JSONObject userPreferences = new JSONObject();
            // Selecting seller v and invalidating the cache makes the USER reads below resolve
            // against v.
            ListVendeursHolder.getInstance().setCurrentId(v.getKeyValue());
            UserCache.getCache().invalidate();

            for(RoverCashVariable variable : this.userPreferences){
                try {
                    // A failing put is printed and its key skipped; org.json's put with a null
                    // value removes the key, so null values are absent.
                    userPreferences.put(variable.getKey(), mg.getVariableValue(variable));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Each seller's block is stored under its login, so duplicate logins or a login equal
            // to a variable key overwrite earlier entries.
            params.put(v.getDataAsString("login"), userPreferences);
        }

        if(currentVendeur != null) {
            ListVendeursHolder.getInstance().setCurrentId(currentVendeur.getKeyValue());
        } else {
            // When no seller was selected before the export, the id -1 is restored instead.
            ListVendeursHolder.getInstance().setCurrentId(-1L);
        }
        // A final invalidate makes the cache reload for the restored seller rather than keep the
        // last seller from the loop.
        UserCache.getCache().invalidate();


        return params;
    }

    public static void registerNewUserPreferences(JSONObject newPreferences){
        // Removing these keys makes the later get calls throw JSONException, so the matching
        // variables are skipped and keep their current local values.
        newPreferences.remove("rovercash_profiles");
        newPreferences.remove("informations_entreprise_nom");
        newPreferences.remove("informations_entreprise_note");
        newPreferences.remove("informations_entreprise_url");
        newPreferences.remove("informations_entreprise_siret");
        newPreferences.remove("informations_entreprise_logo");
        newPreferences.remove("informations_entreprise_email");
        newPreferences.remove("informations_entreprise_tel");

        newPreferences.remove("rovercash_screen_mode");
        newPreferences.remove("stock1");
        newPreferences.remove("stock2");
        newPreferences.remove("stock3");
        newPreferences.remove("stock4");
        newPreferences.remove("stock5");
        newPreferences.remove("app_url");
        newPreferences.remove("app_id_canal");
        newPreferences.remove("app_code_activation");
        newPreferences.remove("app_pwd");
        newPreferences.remove("app_login");
        newPreferences.remove("terminal_id");
        newPreferences.remove("lmb_version");
        newPreferences.remove("terminal_libelle");
        newPreferences.remove("fidelite_consommation_reduction_immediate");
        MappingManager mg = new MappingManager();

        for(RoverCashVariable variable : getInstance().globalPreferences){
            try {
                // get throws JSONException for a missing key, which skips that variable;
                // setVariableValue also rejects values that fail isConsistent.
                mg.setVariableValue(variable, newPreferences.get(variable.getKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for(RoverCashVariable variable : getInstance().entreprisePreferences){
            try {
                mg.setVariableValue(variable, newPreferences.get(variable.getKey()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * Mise en place des préférences utilisateur pour tous les vendeurs
         */
        List<LMVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect(LMVendeur.class));

        // Replaces the holder's list with every LMVendeur row from the database, so preferences
        // are applied to all stored sellers.
        ListVendeursHolder.getInstance().setList(vendeurs);

        for (LMVendeur v : ListVendeursHolder.getInstance().getList()){
            try {
                // If the login has no entry, get throws before the current id changes, and the
                // catch below skips that seller entirely.
                JSONObject userPreferences = (JSONObject)newPreferences.get(v.getDataAsString("login"));
                ListVendeursHolder.getInstance().setCurrentId(v.getKeyValue());
                UserCache.getCache().invalidate();

                for(RoverCashVariable variable : getInstance().userPreferences){
                    try {
                        // The write goes to the seller selected just above, because UserCache was
                        // invalidated after switching the id.
                        mg.setVariableValue(variable, userPreferences.get(variable.getKey()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The current seller is left unset (-1) rather than restored to the one selected before
        // the import.
        ListVendeursHolder.getInstance().setCurrentId(-1L);
    }
}
