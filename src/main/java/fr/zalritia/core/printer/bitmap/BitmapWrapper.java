/*
 * Wraps an Android bitmap and walks it in bands of 24 rows to build ESC/POS bit-image data in a
 * ByteArrayBuilder. Each band starts with an ESC * select header, then three bytes per column,
 * each byte covering eight rows.
 */
package fr.zalritia.core.printer.bitmap;

import android.graphics.Bitmap;

@Deprecated
public class BitmapWrapper {

    private Bitmap bitmap;

    public BitmapWrapper(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private void getEpsonSlices() {
        final ByteArrayBuilder escposImage = new ByteArrayBuilder();
        escposImage.append(new byte[] {});
        for (int i = 0; i < bitmap.getHeight(); i += 24) {
            // The width is split into two bytes for the header. For example, a width of 384 gives
            // low 128 and high 1.
            int low = (int) (bitmap.getWidth() % 256);
            int high = (int) (bitmap.getWidth() / 256);
            // Select bit-image mode
            byte[] select = new byte[] { 0x1B, 0x2A, (byte) bitmap.getDensity(), (byte) low, (byte) high };
            escposImage.append(select);

            for (int x = 0; x < bitmap.getWidth(); ++x) {
                for (int bandByte = 0; bandByte < 3; ++bandByte) {
                    byte slice = 0;
                    for (int bit = 0; bit < 8; ++bit) {

                        // This finds the row of the bit. For example, with band i = 24, bandByte 1
                        // and bit 3, y = ((3 + 1) * 8) + 3 = 35.
                        int y = (((i / 8) + bandByte) * 8) + bit;
                        int pixelIndex = (y * bitmap.getWidth()) + x;
                        boolean v = false;

                        // Bit 0 maps to the most significant bit (0x80), so the top row of each
                        // byte prints highest.
                        slice |= (byte) ((v ? 1 : 0) << (7 - bit));
                    }
                    byte[] sliceArray = new byte[] { slice };
                    escposImage.append(sliceArray);
                }
            }
            escposImage.append(new byte[] {});
        }

        escposImage.append(new byte[] {});
    }

}
