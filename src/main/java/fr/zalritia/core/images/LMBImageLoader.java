package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.model.LMBArticlePhoto;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Singleton loader for article photos. Outside demo mode it decodes the stored files directly with
 * BitmapFactory on the calling thread. In demo mode it reads bundled assets keyed by the photo id.
 */
public class LMBImageLoader extends ImageLoader
{
    public static final String TAG = LMBImageLoader.class.getSimpleName();
    /**
     * Decodes with a power-of-two sample size, so a large image is reduced by a factor such as 2
     * or 4 rather than scaled exactly to the target. Callbacks run on the main looper, where views
     * may be touched.
     */
    public static final DisplayImageOptions LMB_STD_IMAGE_LOADER_OPTS = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .handler(new Handler(Looper.getMainLooper()))
            .build();

    /**
     * Same as the standard options except that the decoded size matches the target exactly, which
     * costs more memory and CPU.
     */
    public static final DisplayImageOptions LMB_ADVANCED_IMAGE_LOADER_OPTS = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .handler(new Handler(Looper.getMainLooper()))
            .build();

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile LMBImageLoader instance = null;
    /**
     * Shared by every miniature loaded through the two-argument loadMiniature, so each of those
     * views receives this same params object.
     */
    private static final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    public static LMBImageLoader getInstance()
    {
        if (instance == null)
        {
            synchronized (LMBImageLoader.class)
            {
                if (instance == null)
                {
                    instance = new LMBImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null when the miniature file is missing or cannot be decoded.
     */
    public static Bitmap getMiniSizeBitmap( @NonNull  RoverCashProfile profile,  @NonNull  LMBArticlePhoto articlePhoto)
    {
        return BitmapFactory.decodeFile(articlePhoto.generateMiniaturePhotoPath(profile));
    }

    public static Bitmap getFullSizeBitmap( @NonNull  RoverCashProfile profile,  @NonNull  LMBArticlePhoto articlePhoto)
    {
        return BitmapFactory.decodeFile(articlePhoto.generateFullSizePhotoPath(profile));
    }



    /**
     * In demo mode the listener is never notified. Otherwise it is notified even when decoding
     * fails and the view is given a null bitmap.
     */
    public void loadFullSizeImg( @NonNull  LMBArticlePhoto articlePhoto, ImageView imageView, @Nullable final ImageLoaderListener imageLoaderListener)
    {
        if (RoverCashConfig.isDemoModeActivated())
        {
            loadDemoImage(articlePhoto.getKeyValue(), imageView);
        }
        else
        {
            final RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();
            Bitmap btp = BitmapFactory.decodeFile(articlePhoto.generateFullSizePhotoPath(profile));

            imageView.setImageBitmap( btp);
            if(imageLoaderListener != null)
            {
                imageLoaderListener.onImageLoaded();
            }

        }
    }

    public void loadMiniature( @NonNull  LMBArticlePhoto articlePhoto, ImageView imageView, @Nullable final ImageLoaderListener imageLoaderListener)
    {
        if (RoverCashConfig.isDemoModeActivated())
        {
            loadDemoImage(articlePhoto.getKeyValue(), imageView);
        }
        else
        {
            final RoverCashProfile profile = RoverCashConfig.Profiles.getActiveProfile();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inSampleSize = 2;
            options.inJustDecodeBounds = false;
            // At decode time bounds-only mode is off, so real pixels are returned, sampled by 2 on
            // each side. For example, a 400x300 miniature becomes 200x150, a quarter of the
            // memory.
            Bitmap btp = BitmapFactory.decodeFile(articlePhoto.generateMiniaturePhotoPath(profile),options);

            imageView.setImageBitmap( btp);
            if(imageLoaderListener != null)
            {
                imageLoaderListener.onImageLoaded();
            }

        }
    }

    public void loadFullSizeImg( @NonNull  LMBArticlePhoto articlePhoto, ImageView imageView)
    {
        loadFullSizeImg(articlePhoto, imageView, null);
    }

    /**
     * Once the image is loaded, the view is given MATCH_PARENT in both directions.
     */
    public void loadMiniature( @NonNull  LMBArticlePhoto articlePhoto, final ImageView imageView)
    {
        loadMiniature(articlePhoto, imageView, new ImageLoaderListener()
        {
            @Override
            public void onImageLoaded()
            {
                imageView.setLayoutParams(params);
            }
        });
    }

    /**
     *
     * Main method to trigger the loading of an image
     *
     * @param profile The RoverCashProfile used to locate the photo files
     * @param articlePhoto The LMBArticlePhoto model that is displayed
     * @param imageView ImageView instance that is displaying the LMBArticlePhoto
     * @param fastLoading If true, the miniature is displayed instead of the full size image
     */
    public void loadImage( @NonNull RoverCashProfile profile,  @NonNull  LMBArticlePhoto articlePhoto,  @NonNull ImageView imageView, boolean fastLoading)
    {
        loadImage(profile, articlePhoto, imageView, null, fastLoading);
    }

    /**
     *
     * Main method to trigger the loading of an image
     *
     * @param profile The RoverCashProfile used to locate the photo files
     * @param articlePhoto The LMBArticlePhoto model that is displayed
     * @param imageView ImageView instance that is displaying the LMBArticlePhoto
     * @param imageLoaderListener Optional listener that may be useful to determine when image loading is done
     * @param fastLoading If true, the miniature is displayed instead of the full size image
     */
    public void loadImage( @NonNull RoverCashProfile profile,  @NonNull  LMBArticlePhoto articlePhoto,  @NonNull ImageView imageView, @Nullable final ImageLoaderListener imageLoaderListener, boolean fastLoading)
    {
        if (RoverCashConfig.isDemoModeActivated())
        {
            loadDemoImage(articlePhoto.getKeyValue(), imageView);
        }
        else
        {
            // A photo whose stored model is out of date is re-encoded first. The saver runs
            // synchronously on this thread, so the decode below reads the rewritten files. Its
            // source is the path held in "fichier", which it deletes after a successful save.
            final boolean needUpdate = !articlePhoto.photoModelIsUpdated(profile);
            final String name = articlePhoto.getDataAsString("fichier");
            if (needUpdate)
            {
                LMBLog.d(TAG, articlePhoto.getDataAsString("fichier") + " need to be update");
                File oldFile = new File(name);
                LMBImageSaver saver = new LMBImageSaver(profile, articlePhoto, oldFile);
                saver.executeSync();
            }
            if (fastLoading)
            {
                loadMiniature( articlePhoto, imageView, imageLoaderListener);
            }
            else
            {
                loadFullSizeImg(  articlePhoto,  imageView, imageLoaderListener);
            }
        }
    }

    /**
     * Loads a demo photo from the assets folder, named RoverCash_k followed by the photo id and ".jpg"
     *
     * @param id_article_photo The given LMBArticlePhoto key value
     * @param imageView The imageView that will display the demo image
     */
    private void loadDemoImage(long id_article_photo, ImageView imageView)
    {
        try
        {
            InputStream is = CommonsCore.getContext().getResources().getAssets().open("demo/articles/RoverCash_k" + id_article_photo + ".jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            imageView.setImageBitmap(bitmap);
        }
        catch (IOException e)
        {
            LMBLog.exception("IOException", e.getMessage(), e);
        }
    }

    /**
     * Technical listener interface used on image loading
     */
    public interface ImageLoaderListener
    {
        void onImageLoaded();
    }


}
