/*
 * Checks that the barcode test screen decodes a CODE_128 drawn into the luminance plane of a
 * preview frame, and finds nothing in an all-white frame; both calls pass the same area arguments
 * to cameraPreviewCallback.
 */
package fr.zalritia.rovercash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** The camera barcode test screen reads a CODE_128 in the scanning area of a preview frame, and nothing in a blank one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestToDeleteTest {

    @Test
    @SuppressWarnings("deprecation")
    public void decodesTheBarcodeOfAPreviewFrame() {
        // A camera is registered at index 0 for the screen to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        TestToDelete screen = Robolectric.buildActivity(TestToDelete.class).setup().get();
        screen.onWindowFocusChanged(true);

        int width = 640, height = 480;
        // width × height × 3/2 is the size of a YUV 4:2:0 frame: 640 × 480 = 307200 luminance
        // bytes followed by 153600 chroma bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Bytes of 255 make every luminance sample white, so there is no barcode to find.
        Arrays.fill(frame, (byte) 255);
        assertFalse(screen.cameraPreviewCallback(frame, new Point(width, height), 480, 240, 80, 120));

        BitMatrix code = new Code128Writer().encode("4006381333931", BarcodeFormat.CODE_128, 400, 100);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // The 400 by 100 code is written only into the luminance plane at columns 120 to
                // 519 and rows 190 to 289: black 0 for bars and white 255 for gaps.
                frame[(y + 190) * width + x + 120] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        assertTrue(screen.cameraPreviewCallback(frame, new Point(width, height), 480, 240, 80, 120));
    }
}
