/*
 * Checks that the zoom screen shows the PNG passed in its "bytearray_image" extra at scale 1 and
 * enlarges it when two fingers spread apart. The gesture is built from raw MotionEvents, and the
 * scale is read from the ImageView's image matrix.
 */
package fr.zalritia.core.ui.view;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZoomInZoomOutTest {

    /**
     * Builds an event with two finger pointers, ids 0 and 1, on the line y = 200 and placed
     * symmetrically about x = 200: a spread of 50 gives x = 150 and 250, 100 px apart. The other
     * obtain arguments give no meta or button state, precision 1 and zero device, edge flags,
     * source and flags.
     */
    private static MotionEvent twoFingers(long down, long time, int action, float spread) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + (i == 0 ? -spread : spread);
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * MSCALE_X of the 3 by 3 matrix is the horizontal scale; 1 means the picture is not zoomed.
     */
    private static float scaleOf(ImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void pinchingApartZoomsThePictureIn() {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Intent intent = new Intent().putExtra("bytearray_image", bytes.toByteArray());
        ZoomInZoomOut activity = Robolectric.buildActivity(ZoomInZoomOut.class, intent).setup().get();
        // The ImageView is the first child of the activity's content frame.
        ImageView image = (ImageView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
        assertEquals(1f, scaleOf(image), 0.001f);

        long t = SystemClock.uptimeMillis();
        // The first finger goes down where finger 0 of twoFingers will be, at x 150.
        MotionEvent first = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 200, 0);
        image.dispatchTouchEvent(first);
        // The second pointer goes down: POINTER_DOWN with pointer index 1 shifted into the index
        // bits of the action.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        image.dispatchTouchEvent(twoFingers(t, t + 10, pointerDown, 50));
        for (int i = 1; i <= 10; i++) {
            // The spread grows from 60 to 150 over ten moves, so the finger gap grows from 100 px
            // to 300 px, three times the start.
            image.dispatchTouchEvent(twoFingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 50 + 10 * i));
        }

        // More than 1.5 leaves room for any smoothing of the 3x pinch.
        assertTrue(scaleOf(image) > 1.5f);
    }
}
