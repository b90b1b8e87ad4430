/*
 * Persists a meta model to the active database. A model with a positive key is updated; any other
 * model is inserted. For save only, it then queues an UPDATE or CREATE event when the active
 * profile is an LMB profile. localSaving writes the same way but queues nothing. The static log
 * field only changes the wording of the debug message, and each public method sets it just before
 * calling querySave. Saving any article category also rebuilds the whole category tree.
 */
package fr.zalritia.core.model.saving;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBQueryExecutor;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.core.model.MetaFilter.LMBCategArticle;
import fr.zalritia.core.model.utils.CategArticleUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.model.saving.SafeSaving;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

public class ModelSaver {

    private static final String TAG = "ModelSaver";

    /**
     * Text put before "updated" or "created" in the debug message: empty for save, "locally " for
     * localSaving.
     */
    private static String log = "";

    public static <T extends LMBMetaModel> void save(T model) throws LMBSavingException {
        log = "";
        querySave(model, true);
    }

    public static <T extends LMBMetaModel> void localSaving(T model) throws LMBSavingException {
        log = "locally ";
        querySave(model, false);
    }

    private static <T extends LMBMetaModel> void querySave(T model, boolean send) throws LMBSavingException {
        // A null model is ignored, with no write, no event and no exception.
        if (model != null) {

            // SafeSaving models have checkParams run before any database write or event, so it
            // runs ahead of both the insert and the update path.
            if (model instanceof SafeSaving) {
                LMBLog.d(TAG, model.getClass().getSimpleName() + " need a safe saving");
                ((SafeSaving) model).checkParams();
            }

            RoverCashProfile activeProfile = RoverCashConfig.Profiles.getActiveProfile();

            // A key above 0 means an existing row; 0 or a negative key, such as -1 for a new
            // model, takes the insert path.
            if (model.getKeyValue() > 0) {
                LMBQueryExecutor.updateInActiveDatabase(model, false);

                if(send && activeProfile instanceof  LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.UPDATE, (LMBProfile) activeProfile, model);
                    MetaFront.queueSaveOperation(event);
                }

                LMBLog.d(TAG, model.getClass().getSimpleName() + " " + model.getKeyValue() + " as been " + log + "updated");
            } else {
                LMBQueryExecutor.saveInActiveDatabase(model);

                if(send && activeProfile instanceof  LMBProfile) {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) activeProfile, model);
                    MetaFront.queueSaveOperation(event);
                }

                LMBLog.d(TAG, model.getClass().getSimpleName() + " " + model.getKeyValue() + " as been " + log + "created");
            }

            // After every category update or insert, tree links are recomputed over all
            // categories, not just the saved one.
            if(model instanceof LMBCategArticle){
                CategArticleUtils.updateAllCategTree();
            }
        }
    }
}
