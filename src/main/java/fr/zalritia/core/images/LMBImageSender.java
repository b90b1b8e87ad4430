/*
 * Turns a saved article photo into an upload event. It reads the full-size image file, shrinks it
 * with BitmapUtils, encodes it as Base64 JPEG into the photo's "image" field, and queues a CREATE
 * event through MetaFront. If the file is missing or resizing returns null, it only logs an error
 * and queues nothing. LMBImageSaver starts it with executeAsync after a save flagged takenFromRC.
 */
package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Base64;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.MetaFront;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.core.model.LMBEvent;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.LMBProfile;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LMBImageSender extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = LMBImageSender.class.getSimpleName();

    private LMBArticlePhoto articlePhoto;
    private RoverCashProfile profile;

    public LMBImageSender(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto)
    {
        this.profile = profile;
        this.articlePhoto = articlePhoto;
    }

    public void executeAsync()
    {
        // Runs on CommonsCore.ROVERCASH_IMAGES_EXECUTOR instead of AsyncTask's default executor.
        executeOnExecutor(CommonsCore.ROVERCASH_IMAGES_EXECUTOR);
    }

    public void executeSync()
    {
        // Runs the same steps on the calling thread and returns once the event is queued or the
        // task is aborted.
        onPreExecute();
        doInBackground();
        onPostExecute(null);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        LMBLog.i(TAG, "Executing LMBImageSender task for profile " + this.profile.getDisplayableLabel() + " and LMBArticlePhoto " + articlePhoto.getKeyValue());

        // Builds the path from the constructor's profile, the same profile LMBImageSaver wrote the
        // file under.
        String imageFilePath = LMBImageSaver.getArticlePhotoFilePath(this.profile, articlePhoto);
        LMBLog.d(TAG, "Image file path : " + imageFilePath);
        File imageFile = new File(imageFilePath);
        if (!imageFile.exists())
        {
            LMBLog.e(TAG, "Image file does not exists, aborting task");
        }
        else
        {
            Bitmap reducedBitmap = BitmapUtils.getResizedBitmap(imageFilePath);
            if (reducedBitmap != null)
            {
                LMBLog.d(TAG, "Reduced image binarisation...");
                long x = System.currentTimeMillis();
                String base64image;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                reducedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                // NO_WRAP keeps the Base64 text on a single line, with no newline inserted every
                // 76 characters.
                base64image = Base64.encodeToString(byteArray,Base64.NO_WRAP);
                articlePhoto.setData("image", base64image);
                LMBLog.d(TAG, "Reduced image binarisation took " + String.valueOf(System.currentTimeMillis() - x) + "ms");

                // This local profile shadows the field, so the event goes to the active profile
                // and only when that profile is an LMBProfile. Otherwise the photo still holds the
                // encoded image, but no event is queued.
                RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
                if (profile instanceof LMBProfile)
                {
                    LMBEvent event = new LMBEvent(LMBEvent.Type.CREATE, (LMBProfile) profile, articlePhoto);
                    MetaFront.queueSaveOperation(event);
                    LMBLog.i(TAG, "Image upload event sent to EDI");
                }
            }
            else
            {
                LMBLog.e(TAG, "Image reducing returned null, aborting task");
            }
        }

        return null;
    }
}
