/*
 * Empties the local catalogue tables and article photos on a background thread while EDI
 * synchronisation is paused. The constructor opens the profile's database. onPreExecute then stops
 * EDI, tells the listener and builds the table list, and doInBackground deletes the rows and
 * photos. Finally onPostExecute notifies the listener, restarts EDI, sets two config flags and
 * queues an event built from this task's own event-maker methods.
 */
package fr.zalritia.core;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMBEventMaker;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LMBPurgeTask extends AsyncTask<Void, Void, Void> implements LMBEventMaker
{
    /**
     * Model name that getEvtModelName reports for the event queued after the purge.
     */
    private static final String EVT_CREATE_CATALOGUE = "retrieve_informations";

    private List<String> tables;
    private boolean fullDelete;
    private SQLiteDatabase db;
    private OnCataloguePurgeTaskListener onPurge;
    private LMBProfile profile;

    @Override
    public String getRefLmb() {
        return null;
    }

    @Override
    public String getEvtModelName() {
        return EVT_CREATE_CATALOGUE;
    }

    @Override
    public int getIdRefType() {
        return 0;
    }

    @Override
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        // Stores the flag as 1 or 0, so a full purge records full_delete=1.
        params.put("full_delete", fullDelete ? 1 : 0);
        params.put("type", "create_catalogue");
        return params;
    }

    public interface OnCataloguePurgeTaskListener
    {
        void onPurgeBegin();
        void onPurgeEnded();
    }

    public LMBPurgeTask(LMBProfile profile, boolean fullDelete, OnCataloguePurgeTaskListener onPurge)
    {
        this.profile = profile;
        this.fullDelete = fullDelete;
        this.onPurge = onPurge;
        db = DatabaseMaster.getInstance().getDatabase(profile);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        LMBLog.i("LMBPurgeTask", "Catalogue purge task will begin. Full delete : "+fullDelete);
        // EDI is stopped before any row is deleted and is restarted only in onPostExecute, after
        // the purge has finished.
        LMBDaemonManager.getService().stopEDI();
        onPurge.onPurgeBegin();

        tables = new ArrayList<>();
        tables.add("articles");
        tables.add("articles_declinaisons_groupes");
        tables.add("articles_groupes_declinaisons_membres");
        tables.add("articles_categories");
        tables.add("articles_caracs");

        // A full delete also clears catalogue categories and brands; otherwise only article data
        // is removed.
        if (fullDelete) {
            tables.add("catalogue_categories");
            tables.add("catalogue_marques");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        for(String tableName : tables){
            // Deletes every row but keeps the table itself; the names come from the fixed list
            // built in onPreExecute.
            db.execSQL("delete from "+tableName);
            LMBLog.i("LMBPurgeTask", "Table "+ tableName +" as been dropped");
        }
        // Loads every stored article photo and calls localDelete on each one, after the article
        // tables are already empty.
        List<LMBArticlePhoto> photos = UIFront.getListOf(new LMBSimpleSelect(LMBArticlePhoto.class));
        for(LMBArticlePhoto photo : photos){
            photo.localDelete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        LMBLog.i("LMBPurgeTask", "Catalogue purge task successfull");
        onPurge.onPurgeEnded();
        LMBDaemonManager.getService().restartEDI();
        // After the purge, sets the favourite photos flag to false and the catalogue reset flag to
        // true.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.FAVORITE_PHOTOS_DOWNLOADED, false);
        new MappingManager().setVariableValue(RoverCashConfig.Variables.CATALOGUE_AS_BEEN_RESTED, true);
        // The task passes itself as the event maker, so the event carries the model name and the
        // full_delete and type params above.
        LMBEvent event = new LMBEvent(LMBEvent.Type.CUSTOM, profile, this);
        MetaFront.queueSaveOperation(event);
    }
}
