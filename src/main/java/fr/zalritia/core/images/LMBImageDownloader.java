/*
 * Downloads article photos in batches and makes a miniature for each. onPreExecute reads up to 100
 * rows of articles_photos whose statut is null or empty for the given profile; doInBackground
 * fetches each full-size image over HTTP into its file, writes a downscaled PNG miniature, and
 * sets fichier and statut on the in-memory photo; onPostExecute reports the processed list. The
 * listener hears the batch size at launch, each photo as it is handled, and the final list at the
 * end. The task writes no row back itself; the updated objects go to the listener. executeAsync
 * runs it on a shared images executor.
 */
package fr.zalritia.core.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.LMBDatabase;
import fr.zalritia.core.database.LMBQueryPoolExecutor;
import fr.zalritia.core.database.QueryExecutor;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Create mini size bitmap from a LMBArticlePhoto image from API uri and the profile
 */
public class LMBImageDownloader extends AsyncTask<Void, Void, List<LMBArticlePhoto>> {

    /**
     * Max photo to get on each synchro
     */
    private static final int MAX_IMAGES_BY_ITERATION = 100;

    // Interface definition for a callback to be invoked when photos downloading is launched or ended
    public interface onArticlePhotoTaskListener {

        /**
         * Receives the number of rows read in onPreExecute, called on the UI thread.
         */
        public void onTaskLaunched(int howManyPhotos);

        /**
         * Gets only photos marked saved or error; photos skipped by an early return or by an outer
         * exception are absent.
         */
        public void onTaskEnded(List<LMBArticlePhoto> traitedArticlePhoto);

        /**
         * Called from doInBackground, so on the worker thread, once for each photo marked saved or
         * error.
         */
        public void onPhotoTreated(LMBArticlePhoto articlePhoto);
    }

    private onArticlePhotoTaskListener onArticlePhotoTaskListener;
    private List<LMBArticlePhoto> articlePhotos;
    /**
     * Created at the start of doInBackground and returned from it, so onPostExecute receives this
     * same list.
     */
    private List<LMBArticlePhoto> traitedPhoto;

    private final static String TAG = "LMBImageDownloader";
    /**
     * Set at the end of onPreExecute so the end-of-task log can report elapsed time.
     */
    private long fullTime;
    private RoverCashProfile profile;
    private Context context;

    public LMBImageDownloader(@NonNull RoverCashProfile profile,Context context, onArticlePhotoTaskListener onArticlePhotoTaskListener) {
        this.profile = profile;
        this.onArticlePhotoTaskListener = onArticlePhotoTaskListener;
        this.context = context;
    }

    public void executeAsync() {
        // Uses the executor from CommonsCore instead of plain execute(), so these downloads share
        // that executor with other image tasks.
        executeOnExecutor(CommonsCore.ROVERCASH_IMAGES_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Launch task for downloading 'to-dowload' images to get from articlePhoto
        LMBDatabase dbMaster = LMBDatabase.getInstance();

        // Only rows with a null or empty statut are pending; a photo leaves this selection once a
        // saved or error statut is stored for it. The limit caps each batch at 100 rows.
        String sql = "select * from articles_photos where statut is null or statut = ''  limit 100;";

        // This query runs in onPreExecute, so it executes on the UI thread before the background
        // work starts.
        List<HashMap<String, Object>> result = QueryExecutor.rawSelect(dbMaster.get(context, profile).getDatabase(), sql);
        this.articlePhotos = LMBQueryPoolExecutor.setToList(LMBArticlePhoto.class, result);

        LMBLog.d(TAG, String.valueOf(articlePhotos.size()) + " photos are going to be downloaded");

        if (onArticlePhotoTaskListener != null) {
            onArticlePhotoTaskListener.onTaskLaunched(articlePhotos.size());
        }

        fullTime = System.currentTimeMillis();
    }

    @Override
    protected List<LMBArticlePhoto> doInBackground(Void... params) {
        String uri;

        traitedPhoto = new ArrayList<>();

        BitmapFactory.Options options2;
        options2 = new BitmapFactory.Options();

        // inSampleSize 2 halves each dimension of the miniature, so a 1600x1200 original decodes
        // to 800x600, a quarter of the pixels.
        options2.inSampleSize = 2;
        options2.outHeight = 500;
        options2.outWidth = 500;


        // Génération des dossiers de photos du profil
        LMBImageSaver.checkForPhotosDirectories(profile);

        int mCompress;
        // matches needs the whole value to equal the pattern, so only the exact tablet screen-mode
        // value selects 75; any other value gives 50.
        String screen_mode = new MappingManager().getVariableValue(RoverCashConfig.Variables.ROVERCASH_SCREEN_MODE);
        if (screen_mode.matches("rovercash_tablet")) {
            mCompress = 75;
        } else {
            mCompress = 50;
        }

        for (LMBArticlePhoto articlePhoto : articlePhotos) {

            LMBLog.i(TAG, "Executing LMBImageDownloader task for profile " + profile.getDisplayableLabel() + " and LMBArticlePhoto " + articlePhoto.getKeyValue());

            uri = articlePhoto.getImageFullSizeDirectoryUri(profile);

            // A URI without an http prefix ends the whole batch, returning the photos processed so
            // far; later photos wait for another run.
            if (!uri.startsWith("http")) {
                LMBLog.i(TAG, "Tentative de téléchargement d'une image deja en base " + articlePhoto.getDataAsString("fichier"));
                return traitedPhoto;
            }

            HttpClient httpClient = new DefaultHttpClient();
            HttpGet getRequest = new HttpGet(uri);

            // Connectivity is checked before each photo, and losing it ends the batch early in the
            // same way.
            if (!CommonsCore.isNetworkAvailable()) {
                return traitedPhoto;
            }

            try {
                HttpResponse response = httpClient.execute(getRequest);
                int code = response.getStatusLine().getStatusCode();

                if (code != 200) {
                    LMBLog.e(TAG, "Error "+ code + " while retrieving bitmap from " + uri);
                    // A non-200 status ends the whole batch, not just this photo; the finally
                    // still releases the connection.
                    return traitedPhoto;
                }

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    InputStream inputStream = null;
                    try {
                        LMBLog.d(TAG, "Saving Image file " + articlePhoto.getKeyValue() + "...");

                        long x = System.currentTimeMillis();
                        File file = LMBImageSaver.deleteFullSizePhotoIfExist(profile, articlePhoto);
                        File file2 = LMBImageSaver.deleteMiniaturePhotoIfExist(profile, articlePhoto);
                        // The returned files are recreated empty, the full-size one is filled from
                        // the response stream and the miniature from the decoded full-size file.
                        file.createNewFile();
                        file2.createNewFile();

                        inputStream = entity.getContent();
                        InputStreamToFile(inputStream, file);

                        try {
                            LMBLog.d(TAG, "Creating new image file...");

                            OutputStream out = new FileOutputStream(file2);
                            // decodeFile returns null when the downloaded body is not an image;
                            // compress then throws NullPointerException, handled below like an I/O
                            // failure.
                            Bitmap btp = BitmapFactory.decodeFile(file.getAbsolutePath(), options2);
                            btp.compress(Bitmap.CompressFormat.PNG, mCompress, out);

                            long octets = file.length() / 800;

                            LMBLog.d(TAG, "Create image file and update LMBArticlePhoto " + articlePhoto.generateSimplePhotoName() + " took " + String.valueOf(System.currentTimeMillis() - x) + "ms");

                            out.flush();
                            out.close();

                            // Only the in-memory object changes here: fichier gets the generated
                            // simple name and statut becomes saved.
                            articlePhoto.setData("fichier", articlePhoto.generateSimplePhotoName());
                            articlePhoto.setData("statut", "saved");

                            if (onArticlePhotoTaskListener != null) {
                                onArticlePhotoTaskListener.onPhotoTreated(articlePhoto);
                            }

                            LMBLog.d(TAG, "Downloading " + octets + "ko tooks " + String.valueOf(System.currentTimeMillis() - x) + "ms");

                            traitedPhoto.add(articlePhoto);

                        } catch (IOException ex) {
                            LMBLog.exception("IOException", ex.getMessage(), ex);
                            // On failure both files are deleted and statut becomes error, yet the
                            // photo is still reported and added so the listener can record the
                            // failure.
                            articlePhoto.setData("statut", "error");
                            file2.delete();
                            file.delete();
                            if (onArticlePhotoTaskListener != null) {
                                onArticlePhotoTaskListener.onPhotoTreated(articlePhoto);
                            }
                            traitedPhoto.add(articlePhoto);
                        } catch (NullPointerException ex) {
                            articlePhoto.setData("statut", "error");
                            file2.delete();
                            file.delete();
                            if (onArticlePhotoTaskListener != null) {
                                onArticlePhotoTaskListener.onPhotoTreated(articlePhoto);
                            }
                            traitedPhoto.add(articlePhoto);
                        }

                    } catch (IOException ex) {
                        // An IOException while preparing the files or copying the stream is only
                        // logged; the photo gets no statut, is neither reported nor added, and the
                        // loop moves on.
                        LMBLog.exception(TAG, ex.getMessage(),ex.getCause());
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        // consumeContent runs after the stream is closed, releasing what remains
                        // of the entity on each path out of the inner try.
                        entity.consumeContent();
                    }
                } else {
                    LMBLog.e(TAG, "Error while getting image from uri " + uri + " : content entity is null");
                }
            } catch (IOException ex) {
                LMBLog.exception("IOException", ex.getMessage(), ex);
            }
            finally {
                // Runs on every iteration, including the early returns inside the try, so each
                // request's connection is released.
                getRequest.releaseConnection();
            }
        }
        return traitedPhoto;
    }

    @Override
    protected void onPostExecute(List<LMBArticlePhoto> articlePhotos1) {
        LMBLog.d(TAG, "Downloading endend: " + articlePhotos1.size() + " photos has been traited in " + String.valueOf(TimeUnit.SECONDS.toSeconds(System.currentTimeMillis() - fullTime)) + "ms");

        if (onArticlePhotoTaskListener != null) {
            // Runs on the UI thread with the same list doInBackground returned.
            onArticlePhotoTaskListener.onTaskEnded(articlePhotos1);
        }
    }


    /**
     * Same chunked copy as the logo downloader's, without the size log; the caller owns and closes
     * the input stream.
     */
    private void InputStreamToFile (InputStream is, File f) throws IOException {
        OutputStream os = new BufferedOutputStream(new FileOutputStream(f));

        final Integer bufferSize = 1024;
        int len = 0;
        byte[] buf = new byte[bufferSize];
        int fileSize = 0;
        while((len = is.read(buf)) != -1) {
            os.write(buf, 0, len);
            fileSize += len;
        }

        os.close();
    }
}
