package fr.zalritia.core.printer.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import fr.zalritia.datas.LMBLog;

/**
 * Draws barcodes (black on white) for tickets and previews.
 */
public class BarcodeUtils {

    /**
     * @return the barcode of the text, or null when it cannot be encoded in that format
     */
    public static Bitmap createBarCode(String text, BarcodeFormat format, int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(text, format, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            LMBLog.exception("BarcodeUtils", e.getMessage(), e);
            return null;
        }
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
