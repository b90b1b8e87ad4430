/*
 * Replaces the stored favourite articles with the article_favoris list of a message. setProfile
 * must be called first to pick the database; with no profile the list is parsed but nothing is
 * written. After the table is cleared and refilled, the app sync mode is set to
 * app_sync_mode_synchronising_not_blocking. upsert always returns null.
 */
package fr.zalritia.core.factory;

import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.model.LMBArticle;
import fr.zalritia.core.model.LMBFavoris;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LMBArticleFavorisFactory implements LMBFactory<LMBArticle> {

    private LMBProfile profile = null;

    /**
     * Returns this so the call can be chained before upsert.
     */
    public LMBArticleFavorisFactory setProfile(LMBProfile pLMBProfile) {
        this.profile = pLMBProfile;
        return this;
    }

    /**
     * Remplace les articles favoris par ceux du tableau "article_favoris" (id_article, ordre).
     */
    public LMBMessageResult upsert(JSONObject obj){
        try {
            JSONArray array = obj.getJSONArray("article_favoris");

            // Every entry is parsed before the table is touched, so an entry missing id_article or
            // ordre aborts with the old favourites still in place.
            List<LMBMessageResult> toBeInserted = new ArrayList<>(array.length());
            for(int i = 0 ; i < array.length(); i++){
                JSONObject favObj = array.getJSONObject(i);

                LMBFavoris fav = new LMBFavoris();
                // id_article is kept as a string and ordre as a long.
                fav.setData("id_article", favObj.getString("id_article"));
                fav.setData("ordre", favObj.getLong("ordre"));
                toBeInserted.add(new LMBMessageResult(LMBMessageResult.MessageResultType.CREATED, fav));
            }

            if(profile != null) {
                SQLiteDatabase db = LMBDatabase.getInstance().get(CommonsCore.getContext(), profile).getDatabase();

                //On Truncate la table "articles_favoris"
                QueryExecutor.rawQuery(db, "delete from " + "articles_favoris");

                //On insert les articles favoris dans la table "articles_favoris"
                QueryExecutor.bulkInsert(db,
                        toBeInserted
                );

                //On enregistre le fait que la table a correctement été mise à jour
                MappingManager mappingManager = new MappingManager();
                // This is reached only after the delete and the bulk insert have returned.
                mappingManager.setVariableValue(RoverCashConfig.Variables.APP_SYNC_MODE, "app_sync_mode_synchronising_not_blocking");
            }

        } catch (JSONException e) {
            LMBLog.e("LMBarticleFavorisFactory", "Error while handling new set of favoris");
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return null;
    }
}
