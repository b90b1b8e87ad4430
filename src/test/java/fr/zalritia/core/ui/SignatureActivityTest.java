/*
 * Checks the signature screen: synthetic touches draw a path on the SignatureView's bitmap,
 * validate finishes with RESULT_OK and the drawing as PNG bytes, and clear empties the view.
 * Because legacy graphics keep no pixels, the drawing is checked through the bitmap's shadow
 * description, which lists the path points.
 */
package fr.zalritia.core.ui;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fr.zalritia.core.R;
import fr.zalritia.core.ui.view.SignatureView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's default (legacy) graphics keep no pixels for what a Canvas draws: a bitmap's
 * description lists the paths drawn on it instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SignatureActivityTest {

    /**
     * Down and event times are both now; the event is recycled once dispatched, as
     * MotionEvent.obtain expects.
     */
    private static void touch(SignatureView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * One down, two moves and an up at the last point: the path should read MOVE_TO 20,20 then
     * LINE_TO 60,50 and LINE_TO 100,30.
     */
    private static void sign(SignatureView signature) {
        touch(signature, MotionEvent.ACTION_DOWN, 20, 20);
        touch(signature, MotionEvent.ACTION_MOVE, 60, 50);
        touch(signature, MotionEvent.ACTION_MOVE, 100, 30);
        touch(signature, MotionEvent.ACTION_UP, 100, 30);
    }

    @Test
    public void drawnSignatureIsReturnedAsPngImage() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, new Intent()).setup().get();
        SignatureView signature = activity.findViewById(R.id.signature);
        // The laid-out view must exceed 100 px each way so every point of sign, up to x 100 and y
        // 50, falls inside it.
        assertTrue(signature.getWidth() > 100 && signature.getHeight() > 100);

        sign(signature);
        assertTrue(signature.hasBitmap());
        String drawn = shadowOf(signature.getBitmap()).getDescription();
        assertTrue(drawn, drawn.contains("Point(20.0,20.0,MOVE_TO), Point(60.0,50.0,LINE_TO), Point(100.0,30.0,LINE_TO)"));

        activity.findViewById(R.id.validate).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(SignatureActivity.RESULT_OK, shadowOf(activity).getResultCode());
        byte[] png = shadowOf(activity).getResultIntent().getByteArrayExtra(SignatureActivity.EXTRA_DATA_SIGNATURE);
        assertNotNull(png);
        // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 read
        // "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The returned image has the view's size, not just the bounds of the strokes.
        assertEquals(signature.getWidth(), image.getWidth());
        assertEquals(signature.getHeight(), image.getHeight());
    }

    @Test
    public void clearErasesTheSignature() {
        SignatureActivity activity = Robolectric.buildActivity(SignatureActivity.class, new Intent()).setup().get();
        SignatureView signature = activity.findViewById(R.id.signature);
        sign(signature);

        activity.findViewById(R.id.clear).performClick();

        assertFalse(signature.hasBitmap());
        // After clear the view reports no bitmap, and the bitmap's description lists no drawn
        // path.
        assertFalse(shadowOf(signature.getBitmap()).getDescription().contains("Path"));
    }
}
