/*
 * Starts article photo downloads for a profile and keeps track of how many photos in the current
 * batch are still in flight. Each work call returns 0 and may start no batch at all. It backs off
 * while a batch is running, stops the daemon when the disk is full, and backs off again when the
 * network is down. Otherwise it launches an asynchronous downloader. The listener's callbacks set
 * the in-flight count, save each photo, bulk-update the finished batch and choose the next delay.
 * context and profile are stored on each call because those callbacks read them later.
 */
package fr.zalritia.core.edi.images;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.edi.LMBDaemon;
import fr.zalritia.core.edi.LMBDaemonManager;
import fr.zalritia.core.edi.LMBMessageResult;
import fr.zalritia.core.images.LMBImageDownloader;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.saving.ModelSaver;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.saving.LMBSavingException;
import fr.zalritia.datas.profile.LMBProfile;

import java.util.ArrayList;
import java.util.List;

public class LMBImagesDaemon extends LMBDaemon {
    private static final String TAG = LMBImagesDaemon.class.getSimpleName();

    private final String NAME = getClass().getSimpleName();
    private Context context;
    private LMBProfile profile;
    /**
     * In-flight counter. It is set from the batch size when the task launches, drops by one per
     * treated photo and returns to 0 when the task ends. While it is above 0, work starts no new
     * batch.
     */
    private int nbPhotoInProcess = 0;


    @Override
    protected int work(Context context, LMBProfile profile) throws InterruptedException {
        this.context = context;
        this.profile = profile;

        if(nbPhotoInProcess > 0){
            LMBLog.d(TAG, nbPhotoInProcess + " photos in process: increment delay and return 0");
            incrementDelay();
            return 0;
        }

        // The disk check comes before the network check, so a full disk stops the daemon instead
        // of just delaying it.
        if(CommonsCore.diskIsFull()){
            CommonsCore.alertFreeSpace();
            stop();
            return 0;
        }

        if(!CommonsCore.isNetworkAvailable()){
            incrementDelay();
            LMBLog.d(TAG, "Internet is down. Stop imageDownloading process");
            return 0;
        }

        LMBImageDownloader imageDownloader = new LMBImageDownloader(profile, context, onArticlePhotoTaskListener);
        // Returns at once, and results arrive only through onArticlePhotoTaskListener. That is why
        // work reports 0 even when a batch is started.
        imageDownloader.executeAsync();

        return 0;
    }

    /**
     * Stops the images daemon and resets every photo with status 'error' in the active database to
     * an empty status, then starts the daemon again. The reset photos can then be picked up by the
     * next download pass.
     */
    public static void redownloadPhotosOnError(){
        LMBDaemonManager.getService().imagesDaemon().stop();
        QueryExecutor.rawSelect(DatabaseMaster.getInstance().getActiveDatabase(), "UPDATE articles_photos SET statut = '' WHERE statut = 'error';");
        LMBDaemonManager.getService().imagesDaemon().start();
    }

    @Override
    public String getName() {
        return NAME;
    }

    private LMBImageDownloader.onArticlePhotoTaskListener onArticlePhotoTaskListener = new LMBImageDownloader.onArticlePhotoTaskListener() {
        @Override
        public void onTaskLaunched(int size) {
            // The delay stays at its maximum while the batch runs. onTaskEnded chooses the delay
            // once it finishes.
            setDelayMax();
            nbPhotoInProcess = size;
        }

        @Override
        public void onPhotoTreated(LMBArticlePhoto photo) {
            nbPhotoInProcess--;
            // The counter is decremented before saving, so a save failure, which is only printed,
            // still counts the photo as treated.
            try {
                ModelSaver.save(photo);
            } catch (LMBSavingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTaskEnded(List<LMBArticlePhoto> articlePhotos) {
            nbPhotoInProcess = 0;

            List<LMBMessageResult> articlePhotosResults = new ArrayList<>(0);

            SQLiteDatabase db = LMBDatabase.getInstance().get(context, profile).getDatabase();
            for (int i = 0; i < articlePhotos.size(); i++) {
                LMBArticlePhoto articlePhoto = articlePhotos.get(i);
                // Each photo becomes an UPDATED_NOT_CLEAR_EXTRAS result so the single bulkUpdate
                // below writes the whole batch at once.
                articlePhotosResults.add(new LMBMessageResult(LMBMessageResult.MessageResultType.UPDATED_NOT_CLEAR_EXTRAS, articlePhoto));
            }

            QueryExecutor.bulkUpdate(db, articlePhotosResults);
            // A batch that returned photos resets the delay so the next pass comes soon. An empty
            // batch waits the maximum delay.
            if (articlePhotos.size() > 0) {
                resetDelay();
            } else {
                setDelayMax();
            }
        }
    };
}
