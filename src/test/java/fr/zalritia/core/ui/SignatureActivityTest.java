package fr.zalritia.core.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import fr.zalritia.core.R;
import fr.zalritia.core.ui.view.SignatureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class SignatureActivityTest {

    private static void touch(SignatureView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.red(bitmap.getPixel(x, y)) < 128) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void drawnSignatureIsReturnedAsPngImage() {
        ActivityController<SignatureActivity> controller =
                Robolectric.buildActivity(SignatureActivity.class, new Intent()).setup();
        SignatureActivity activity = controller.get();
        SignatureView signature = activity.findViewById(R.id.signature);
        assertTrue(signature.getWidth() > 100 && signature.getHeight() > 100);

        touch(signature, MotionEvent.ACTION_DOWN, 20, 20);
        touch(signature, MotionEvent.ACTION_MOVE, 60, 50);
        touch(signature, MotionEvent.ACTION_MOVE, 100, 30);
        touch(signature, MotionEvent.ACTION_UP, 100, 30);
        assertTrue(signature.hasBitmap());

        activity.findViewById(R.id.validate).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(SignatureActivity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra(SignatureActivity.EXTRA_DATA_SIGNATURE);
        assertNotNull(png);
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(signature.getWidth(), image.getWidth());
        assertEquals(signature.getHeight(), image.getHeight());
        assertTrue(Color.red(image.getPixel(60, 50)) < 128);
        assertEquals(Color.WHITE, image.getPixel(image.getWidth() - 5, image.getHeight() - 5));
    }

    @Test
    public void clearErasesTheSignature() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, new Intent()).setup().get();
        SignatureView signature = activity.findViewById(R.id.signature);
        touch(signature, MotionEvent.ACTION_DOWN, 20, 20);
        touch(signature, MotionEvent.ACTION_MOVE, 80, 80);
        touch(signature, MotionEvent.ACTION_UP, 80, 80);
        assertTrue(darkPixels(signature.getBitmap()) > 0);

        activity.findViewById(R.id.clear).performClick();

        assertFalse(signature.hasBitmap());
        assertEquals(0, darkPixels(signature.getBitmap()));
    }
}
