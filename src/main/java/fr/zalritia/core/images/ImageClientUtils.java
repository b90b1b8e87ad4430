/*
 * Builds per-client JPEG paths under external storage, writes a bitmap to such a path and reads it
 * back. getImageFileName gives a path relative to the external storage root, keyed by the client's
 * key value and placed either in a demo folder or in a folder named after the active profile's
 * unique id. saveImageToExternalStorage and getImageFromDevice both prepend the external storage
 * directory to a relative name like that, so the three work together as name, write and read.
 */
package fr.zalritia.core.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.model.LMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageClientUtils {

    /**
     * Returns a image name from a LMClient object
     */
    public static String getImageFileName(LMClient client){

        // Demo mode is checked first, so while it is on, every client's image goes to the demo
        // folder whatever profile is active.
        if(RoverCashConfig.isDemoModeActivated()){

            return "/RoverCash/Demo/Clients/RoverCash_c" + client.getKeyValue() + ".jpg";
        }

        // The name ends in the client key, so a client with key value 42 maps to a file ending in
        // "_c42.jpg" inside the active profile's Clients folder.
        return "/RoverCash/" + RoverCashConfig.Profiles.getActiveProfile().toUniqueId() + "/Clients/RoverCash_c" + client.getKeyValue() + ".jpg";
    }

    /**
     * Saves an image file in external device memory, usefull to store client's images
     * in a persistent process
     *
     * @return true if process successfully completed
     */
    public static boolean saveImageToExternalStorage(Bitmap image, String name) {

        String fullPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        try {

            File dir = new File(fullPath + name);
            LMBLog.d("ImageClientUtils", "New image file : " + dir.getAbsolutePath());

            // An existing file is deleted so the new JPEG replaces it entirely; parent folders are
            // created only when the file is absent, since an existing file already has its
            // folders.
            if(dir.exists()){
                dir.delete();
            }else{
                File parentDirectories = dir.getParentFile();
                if(!parentDirectories.exists()){
                    parentDirectories.mkdirs();
                }
            }
            dir.createNewFile();

            OutputStream fOut = new FileOutputStream(dir);
            Bitmap btp = image;
            // JPEG at quality 100; the bitmap is not recycled here, so it stays usable by the
            // caller.
            btp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            fOut.flush();
            fOut.close();

            LMBLog.i("ImageClientUtils", "Success saving image in external memory");

            return true;

        } catch (Exception e) {
            // Any exception, such as unavailable storage or a failed write, is logged and turned
            // into a false return instead of propagating.
            LMBLog.e("ImageClientUtils", "Error saving image in external memory");
            LMBLog.exception("Exception", e.getMessage(), e);
        }

        return false;
    }

    /**
     * Return the client's image stored in device memory
     * @param client The LMBClient whose image is required
     * @return The file's bitmap, or null if not found
     */
    public static Bitmap getImageFromDevice(LMBClient client){

        Bitmap bitmap;

        try {

            String photoPath;
            // A separator is added only when the relative name lacks a leading slash, so both
            // forms resolve under the external storage root.
            if (getImageFileName(client).startsWith("/"))
                photoPath = Environment.getExternalStorageDirectory() + getImageFileName(client);
            else
                photoPath = Environment.getExternalStorageDirectory() + "/"  + getImageFileName(client);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at full 32-bit colour; inTempStorage hands the decoder a 32 KB scratch
            // buffer.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[32 * 1024];

            LMBLog.d("ImageClientUtils", "Trying to get image from memory...");

            // decodeFile returns null when the file is missing or not a decodable image, and that
            // null is what the caller gets.
            if((bitmap = BitmapFactory.decodeFile(photoPath, options)) != null){
                LMBLog.d("ImageClientUtils", "Success, returning image");
            }else{
                LMBLog.w("ImageClientUtils", "Failed, returning null");
                bitmap = null;
            }

        }catch (OutOfMemoryError e){

            // Only OutOfMemoryError is caught, so an image too large to decode yields null instead
            // of ending the app.
            LMBLog.w("Memory", "Out of memory when trying to get image from client " + client.getKeyValue());
            bitmap = null;

        }

        return bitmap;
    }
}
