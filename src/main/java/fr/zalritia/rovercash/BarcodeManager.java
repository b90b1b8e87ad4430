package fr.zalritia.rovercash;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes barcodes in camera preview frames (YUV data) with ZXing, limited to the symbologies
 * given to setDecodHints.
 */
public class BarcodeManager {

    public enum BARCODE_TYPE {
        CODE_128(BarcodeFormat.CODE_128),
        CODABAR(BarcodeFormat.CODABAR),
        CODE_39(BarcodeFormat.CODE_39),
        AZTEC(BarcodeFormat.AZTEC);

        private final BarcodeFormat format;

        BARCODE_TYPE(BarcodeFormat format) {
            this.format = format;
        }
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private String stringResult;

    public void setDecodHints(BARCODE_TYPE[] types) {
        List<BarcodeFormat> formats = new ArrayList<>(types.length);
        for (BARCODE_TYPE type : types) {
            formats.add(type.format);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    /**
     * Decodes the area of frameWidth x frameHeigth at (offsetX, offsetY) of a preview frame. The
     * text read is kept for getStringResult; false when no barcode is found there.
     */
    public boolean decode(byte[] data, Point previewSize, int frameWidth, int frameHeigth, int offsetX, int offsetY) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.x, previewSize.y,
                offsetX, offsetY, frameWidth, frameHeigth, false);
        try {
            stringResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
            return true;
        } catch (ReaderException e) {
            return false;
        } finally {
            reader.reset();
        }
    }

    public String getStringResult() {
        return stringResult;
    }
}
