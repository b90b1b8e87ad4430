package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import fr.zalritia.datas.LMBLog;

public class BitmapUtils {

    private static final int LMB_MAXIMUM_SIZE = 250000; // equivalent to 500x500px
    private static final String TAG = "BitmapUtils";

    /**
     * Uses LMB_MAXIMUM_SIZE as the maxPixelSize bound, so the 250000 value is compared against
     * half of each side.
     */
    public static Bitmap loadAutoScaledBitmap(String baseImageFile) {
        return loadAutoScaledBitmap(baseImageFile, LMB_MAXIMUM_SIZE);
    }

    /**
     * Get a scaled bitmap from an image file path, decoding it depending of request Heigth & Width in order to spare memory
     * @param baseImageFile Path of the image file
     * @param maxPixelSize Maximum width/height (in pixels) to return the image whit
     * @return The bitmap, or null if no file's been found
     */
    public static Bitmap loadAutoScaledBitmap(String baseImageFile, int maxPixelSize){

        LMBLog.d(TAG, "Reducing bitmap image file " + baseImageFile);

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the header and allocates no pixels. It returns null, so the
        // result is read from options.outWidth and options.outHeight. If the file cannot be
        // decoded, both are -1, the loop never runs and the final decode returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(baseImageFile, options);

        LMBLog.d(TAG, "Final required size is " + maxPixelSize + "x" + maxPixelSize + " ; non-scaled decoding returned " + String.valueOf(options.outWidth / 2) + "x" + String.valueOf(options.outHeight / 2 ));

        // Calculate inSampleSize
        int buffer = 1;
        // Doubles the sample size while both halved sides still reach maxPixelSize. Example with
        // 4000x3000 and max 500: 2000x1500 gives 2, 1000x750 gives 4, and 500x375 stops the loop.
        // The image is decoded at 1/4, which is 1000x750.
        while(options.outWidth / buffer / 2 >= maxPixelSize
            && options.outHeight / buffer / 2 >= maxPixelSize){
            buffer*=2;

            LMBLog.d(TAG, "Upgrading scale value to " + buffer + ", now scaled decoding should be " + String.valueOf(options.outWidth / buffer / 2) + "x" + String.valueOf(options.outHeight / buffer / 2 ));

        }
        // A fresh Options object leaves inJustDecodeBounds false. Reusing the first one would
        // decode bounds only and return null again.
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = buffer;


        LMBLog.d(TAG, "Calculated scale value is " + options2.inSampleSize + " ; now scaling and returning bitmap");

        // Decode bitmap with sample size set
        return BitmapFactory.decodeFile(baseImageFile, options2);
    }

    /**
     * Redimensionne un bitmap
     */
    public static Bitmap getResizedBitmap(String photoPath){
        // decodeFile returns null for a missing or undecodable file, and that null is passed
        // straight on.
        Bitmap btp = BitmapFactory.decodeFile(photoPath);
        return getResizedBitmap(btp);
    }

    /**
     * btp must be non-null. ration is an integer quotient: 100x100 gives 250000/10000 = 25, while
     * 600x600 gives 0. Only bitmaps smaller than LMB_MAXIMUM_SIZE pixels are scaled, and only by
     * the whole factor.
     */
    public static Bitmap getResizedBitmap(Bitmap btp){
        int width = btp.getWidth();
        int height = btp.getHeight();
        float ration = (int)(LMB_MAXIMUM_SIZE)/(height*width);
        Matrix matrix = new Matrix();
        Bitmap bitmap = btp;
        if(ration > 1) {
            matrix.postScale(ration, ration);
            bitmap = Bitmap.createBitmap(btp, 0, 0, width, height, matrix, false);
            // The source is recycled only when a new bitmap was created. In that case the caller
            // must not use the bitmap it passed in.
            btp.recycle();
        }
        return bitmap;
    }
}
