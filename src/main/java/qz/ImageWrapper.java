package qz;

import android.graphics.Bitmap;
import android.graphics.Color;

import qz.exception.InvalidRawImageException;

/**
 * Turns a bitmap into ESC/POS bit-image commands ("ESC *"), one band of 8 or 24 dots high per
 * line. A pixel prints when it is opaque and darker than mid-grey.
 */
public class ImageWrapper {

    private Bitmap image;
    private LanguageType languageType;
    /**
     * The m of "ESC * m nL nH": 0 and 1 print 8-dot bands, 32 and 33 24-dot bands; the odd values
     * are double density across.
     */
    private int dotDensity;

    public ImageWrapper(Bitmap image, LanguageType languageType) {
        this(image, languageType, false);
    }

    /**
     * doubleDensity chooses the mode that setDotDensity can later change: 33 when true, 32 when
     * false.
     */
    public ImageWrapper(Bitmap image, LanguageType languageType, boolean doubleDensity) {
        this.image = image;
        this.languageType = languageType;
        this.dotDensity = doubleDensity ? 33 : 32;
    }

    public void setDotDensity(int dotDensity) {
        this.dotDensity = dotDensity;
    }

    /**
     * Line spacing is set to the band height first and reset to the default at the end.
     */
    public byte[] getImageCommand() throws InvalidRawImageException {
        if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
            throw new InvalidRawImageException("No image to print");
        }
        if (languageType != LanguageType.ESCP) {
            throw new InvalidRawImageException("Unsupported printer language " + languageType);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int bandBytes = dotDensity >= 32 ? 3 : 1;
        ByteArrayBuilder builder = new ByteArrayBuilder();
        builder.append(new byte[] { 0x1B, 0x33, (byte) (bandBytes * 8) });
        for (int top = 0; top < height; top += bandBytes * 8) {
            builder.append(new byte[] { 0x1B, 0x2A, (byte) dotDensity, (byte) (width & 0xFF), (byte) (width >> 8) });
            byte[] band = new byte[width * bandBytes];
            for (int x = 0; x < width; x++) {
                for (int bit = 0; bit < bandBytes * 8; bit++) {
                    int y = top + bit;
                    if (y < height && isDark(image.getPixel(x, y))) {
                        band[x * bandBytes + bit / 8] |= (byte) (0x80 >> (bit % 8));
                    }
                }
            }
            builder.append(band);
            builder.append(new byte[] { 0x0A });
        }
        builder.append(new byte[] { 0x1B, 0x32 });
        return builder.getByteArray();
    }

    private static boolean isDark(int pixel) {
        int luma = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
        return Color.alpha(pixel) >= 128 && luma < 128;
    }
}
