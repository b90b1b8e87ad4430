/*
 * Shows one decoded bitmap in a full-screen ImageView whose drawing is driven by a single Matrix.
 * A ScaleGestureDetector turns two-finger pinches into scaling around the fingers, clamped between
 * 1x and 5x. onTouch turns one-finger drags into translation. Both paths post onto the same matrix
 * and push it back to the view, so zoom and pan build on each other.
 */
package fr.zalritia.core.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows one picture full screen, zoomed with two fingers and moved with one. The picture comes
 * from the extra "path_to_image" (a file) or "bytearray_image" (encoded bytes).
 */
public class ZoomInZoomOut extends Activity implements View.OnTouchListener {

    public static final String EXTRA_PATH_TO_IMAGE = "path_to_image";
    public static final String EXTRA_BYTEARRAY_IMAGE = "bytearray_image";
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 5f;

    private ImageView image;
    /**
     * The one transform shared by the pinch and drag code; each change is post-multiplied onto
     * what is already there.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The total zoom so far, kept here because the matrix is never read back; it is needed to
     * clamp each pinch.
     */
    private float scale = 1f;
    private float lastX, lastY;
    private ScaleGestureDetector scaleDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        image = new ImageView(this);
        image.setBackgroundColor(Color.BLACK);
        // Without the MATRIX scale type the ImageView would ignore the matrix set on it.
        image.setScaleType(ImageView.ScaleType.MATRIX);
        image.setImageMatrix(matrix);
        setContentView(image);

        Bundle extras = getIntent().getExtras();
        Bitmap bitmap = null;
        if (extras != null) {
            byte[] bytes = extras.getByteArray(EXTRA_BYTEARRAY_IMAGE);
            // Encoded bytes win when both extras are given; if neither decodes, the bitmap stays
            // null and only the black background shows.
            if (bytes != null) {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else if (extras.getString(EXTRA_PATH_TO_IMAGE) != null) {
                bitmap = BitmapFactory.decodeFile(extras.getString(EXTRA_PATH_TO_IMAGE));
            }
        }
        image.setImageBitmap(bitmap);

        scaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Example: at scale 4 a pinch factor of 1.5 asks for 6, which is clamped to 5, so
                // the matrix is scaled by only 1.25.
                float newScale = Math.max(MIN_ZOOM, Math.min(scale * detector.getScaleFactor(), MAX_ZOOM));
                float factor = newScale / scale;
                scale = newScale;
                // Scaling around the gesture's focus keeps the point between the fingers fixed on
                // screen.
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                image.setImageMatrix(matrix);
                return true;
            }
        });
        image.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is ignored during a pinch or with several fingers down, so the two
                // gestures do not fight over the matrix.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    image.setImageMatrix(matrix);
                }
                // The last position is updated even when no pan happened, so the first drag after
                // a pinch does not jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger that stays goes on moving the picture from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener.
        return true;
    }
}
