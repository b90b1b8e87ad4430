package qz;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qz.exception.InvalidRawImageException;

/** ImageWrapper turns a bitmap into ESC * bands through ByteArrayBuilder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageWrapperTest {

    @Test
    public void turnsAnImageIntoRasterBands() throws Exception {
        // 2 columns, 25 rows: the first column black down to row 9, and the last row black
        Bitmap image = Bitmap.createBitmap(2, 25, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int y = 0; y < 10; y++) {
            image.setPixel(0, y, Color.BLACK);
        }
        image.setPixel(1, 24, Color.BLACK);
        ImageWrapper wrapper = new ImageWrapper(image, LanguageType.ESCP, true);

        assertArrayEquals(new byte[] {
                0x1B, 0x33, 24,
                0x1B, 0x2A, 33, 2, 0, (byte) 0xFF, (byte) 0xC0, 0, 0, 0, 0, 0x0A,
                0x1B, 0x2A, 33, 2, 0, 0, 0, 0, (byte) 0x80, 0, 0, 0x0A,
                0x1B, 0x32 }, wrapper.getImageCommand());

        wrapper.setDotDensity(0);
        byte[] eightDots = wrapper.getImageCommand();
        assertArrayEquals(new byte[] { 0x1B, 0x33, 8, 0x1B, 0x2A, 0, 2, 0, (byte) 0xFF, 0, 0x0A },
                java.util.Arrays.copyOf(eightDots, 11));
    }

    @Test(expected = InvalidRawImageException.class)
    public void refusesAMissingImageWhenAskedForItsCommand() throws Exception {
        // built from a signature that failed to decode: only getImageCommand() throws
        new ImageWrapper(null, LanguageType.ESCP).getImageCommand();
    }
}
