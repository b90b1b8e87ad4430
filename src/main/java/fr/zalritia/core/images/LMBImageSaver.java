/*
 * Writes an article photo to disk as a full-size PNG and a miniature PNG, then records the outcome
 * on the photo's database row. The source is either a Bitmap passed in or an existing file, which
 * is decoded and, on success, deleted. doInBackground creates the photo directories, clears old
 * images, writes both files, then sets "statut" to "saved" or "error" and updates the row. When
 * built with takenFromRC true, it then starts an LMBImageSender for the photo. executeSync runs
 * these same steps on the calling thread, and LMBImageLoader.loadImage uses it to refresh an
 * outdated photo before displaying it.
 */
package fr.zalritia.core.images;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DatabaseMaster;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Uses Void for all three AsyncTask types: no input, no progress and no result, so all state comes
 * from the constructor fields.
 */
public class LMBImageSaver extends AsyncTask<Void, Void, Void>
{
    private static final String TAG = LMBImageSaver.class.getSimpleName();

    private LMBArticlePhoto articlePhoto;
    private RoverCashProfile profile;
    private Bitmap bitmap;
    private File file;

    /**
     * True only when built from a File; it makes doInBackground decode file instead of using
     * bitmap.
     */
    private Boolean sourceIsFile = false;
    /**
     * When true, a successful save queues an upload through LMBImageSender; only the four-argument
     * Bitmap constructor can set it.
     */
    private Boolean takenFromRC = false;

    public LMBImageSaver(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto, @NonNull Bitmap bitmap)
    {
        this.profile = profile;
        this.articlePhoto = articlePhoto;
        this.bitmap = bitmap;
    }

    public LMBImageSaver(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto, @NonNull Bitmap bitmap,Boolean takenFromRC)
    {
        this.profile = profile;
        this.articlePhoto = articlePhoto;
        this.bitmap = bitmap;
        this.takenFromRC = takenFromRC;
    }

    /**
     * The given file is deleted after a successful save, so the caller gives up ownership of it.
     */
    public LMBImageSaver(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto, @NonNull File file)
    {
        this.profile = profile;
        this.articlePhoto = articlePhoto;
        this.file = file;
        this.sourceIsFile = true;
    }

    /**
     * Calls the hooks directly instead of through an executor, so it blocks until both files are
     * written and the row is updated.
     */
    public void executeSync()
    {
        onPreExecute();
        doInBackground();
        onPostExecute(null);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        LMBLog.i(TAG, "Executing LMBImageSaver task for profile " + profile.getDisplayableLabel() + " and LMBArticlePhoto " + articlePhoto.getKeyValue());

        // When the disk is full nothing is written and the row is left unchanged; only the alert
        // is raised.
        if (CommonsCore.diskIsFull())
        {
            CommonsCore.alertFreeSpace();
        }
        else
        {
            SQLiteDatabase db = DatabaseMaster.getInstance().getDatabase(profile);
            // A key of -1 marks a photo not yet stored; inserting it here gives it an identifier
            // before its file paths are generated below.
            if (articlePhoto.getKeyValue() == -1)
            {
                LMBLog.d(TAG, "Saving LMBArticlePhoto to get a right identifier value");
                QueryExecutor.insert(db, articlePhoto);
            }

            // The directories must exist before createNewFile below, which otherwise throws
            // IOException and lands in the error branch.
            checkForPhotosDirectories(profile);

            // Each helper deletes any previous image and returns the File for that same path,
            // which then becomes the write target.
            File fullImg = deleteFullSizePhotoIfExist(profile, articlePhoto);
            File miniImg = deleteMiniaturePhotoIfExist(profile, articlePhoto);

            int minCompress;
            // matches tests the whole value, so only a screen mode exactly equal to
            // rovercash_tablet gives 75; any other value gives 50 as the miniature's quality
            // argument.
            if (new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE).matches("rovercash_tablet"))
            {
                minCompress = 75;
            }
            else
            {
                minCompress = 50;
            }

            try
            {
                LMBLog.d(TAG, "Creating new image file...");
                long x = System.currentTimeMillis();
                fullImg.createNewFile();
                miniImg.createNewFile();
                OutputStream fullOut = new FileOutputStream(fullImg);
                OutputStream miniOut = new FileOutputStream(miniImg);

                Bitmap btp;

                // When BitmapFactory cannot decode the source file it returns null, so compress
                // throws NullPointerException and the last catch marks the photo as error.
                if (sourceIsFile)
                {
                    btp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    btp.compress(Bitmap.CompressFormat.PNG, 100, fullOut);
                    btp.compress(Bitmap.CompressFormat.PNG, minCompress, miniOut);
                }
                else
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fullOut);
                    bitmap.compress(Bitmap.CompressFormat.PNG, minCompress, miniOut);
                }

                LMBLog.d(TAG, "Create image file and update LMBArticlePhoto " + articlePhoto.generateSimplePhotoName() + " took" + String.valueOf(System.currentTimeMillis() - x) + "ms");
                fullOut.flush();
                miniOut.flush();

                fullOut.close();
                miniOut.close();

                // On success the row's file name becomes the generated simple name and its status
                // becomes saved; the update then stores both values.
                articlePhoto.setData("fichier", articlePhoto.generateSimplePhotoName());
                articlePhoto.setData("statut", "saved");
                QueryExecutor.update(db, articlePhoto, false);

                if(takenFromRC)
                {
                    LMBImageSender imageSender = new LMBImageSender(profile, articlePhoto);
                    imageSender.executeAsync();
                }

                // file is set only by the File constructor, so a Bitmap source deletes nothing.
                // The source is removed only after both images are written and the row is updated.
                if(file != null){
                    file.delete();
                }
            }
            catch (IOException e)
            {
                LMBLog.exception("IOException", e.getMessage(), e);
                // On failure the row is marked error and both partial images are removed, so no
                // half-written file is left at the photo's paths.
                articlePhoto.setData("statut", "error");
                QueryExecutor.update(db, articlePhoto, false);
                fullImg.delete();
                miniImg.delete();
            }
            catch (NullPointerException e)
            {
                // Source bitmap could not be decoded
                articlePhoto.setData("statut", "error");
                QueryExecutor.update(db, articlePhoto, false);
                fullImg.delete();
                miniImg.delete();
            }
        }

        return null;
    }

    /**
     * Returns the full-size path; LMBImageSender reads the image to upload from this path.
     */
    public static String getArticlePhotoFilePath(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto)
    {
        return articlePhoto.generateFullSizePhotoPath(profile);
    }

    public static File deleteFullSizePhotoIfExist(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto)
    {
        String fullSizePhotoPath = articlePhoto.generateFullSizePhotoPath(profile);
        File photoFull = new File(fullSizePhotoPath);
        if (photoFull.exists())
        {
            photoFull.delete();
        }
        return photoFull;
    }

    /**
     * Works like deleteFullSizePhotoIfExist, but builds the path from a Context instead of a
     * profile.
     */
    public static File deleteFullSizePhotoIfExistDisk(@NonNull  LMBArticlePhoto articlePhoto, Context context )
    {
        String fullSizePhotoPath = articlePhoto.generateFullSizePhotoPathDisk(context);
        File photoFull = new File(fullSizePhotoPath);
        if (photoFull.exists())
        {
            photoFull.delete();
        }
        return photoFull;
    }


    public static File deleteMiniaturePhotoIfExist(@NonNull RoverCashProfile profile, @NonNull LMBArticlePhoto articlePhoto)
    {
        String fullSizePhotoPath = articlePhoto.generateMiniaturePhotoPath(profile);
        File photoMini = new File(fullSizePhotoPath);
        if (photoMini.exists())
        {
            photoMini.delete();
        }
        return photoMini;
    }

    public static File deleteMiniaturePhotoIfExistDisk(@NonNull  LMBArticlePhoto articlePhoto, Context context)
    {
        String fullSizePhotoPath = articlePhoto.generateMiniaturePhotoPathDisk(context);
        File photoMini = new File(fullSizePhotoPath);
        if (photoMini.exists())
        {
            photoMini.delete();
        }
        return photoMini;
    }

    /**
     * mkdirs also creates missing parent directories. Its result is only logged, so a failure
     * shows up later, when the files are created.
     */
    public static void checkForPhotosDirectories(@NonNull RoverCashProfile profile)
    {
        File fullSizeDirectory = new File(LMBArticlePhoto.getPhotoFullSizeDirectoryPath(profile));
        File miniaturesPhotosDirectory = new File(LMBArticlePhoto.getPhotoMiniatureDirectoryPath(profile));
        if (!fullSizeDirectory.exists())
        {
            boolean fullSizeDirectoryCreated = fullSizeDirectory.mkdirs();
            LMBLog.d(TAG, "Image full size directory path created returned value : " + fullSizeDirectoryCreated);
        }
        if (!miniaturesPhotosDirectory.exists())
        {
            boolean miniaturesPhotosDirectoryCreated = miniaturesPhotosDirectory.mkdirs();
            LMBLog.d(TAG, "Image miniature directory path created returned value : " + miniaturesPhotosDirectoryCreated);
        }
    }
}
