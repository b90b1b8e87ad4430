package fr.zalritia.rovercash;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

/**
 * Drives the back camera for barcode scanning: a preview inside a FrameLayout with a scanning
 * frame drawn over it, and each preview frame handed to a CameraPreviewCallback with the area of
 * that frame, until the callback accepts one or scanning is paused.
 */
@SuppressWarnings("deprecation")
public class CameraController implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private final Context context;
    private Camera camera;
    private CameraPreviewCallback callback;
    private boolean waiting = false;
    private FrameLayout container;
    private FrameView frameView;

    public CameraController(Context context) {
        this.context = context;
        if (Camera.getNumberOfCameras() > 0) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                camera = null;
            }
        }
    }

    public boolean isSuport() {
        return camera != null;
    }

    public void setFocus() {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
    }

    public void setCameraPreviewCallback(CameraPreviewCallback callback) {
        this.callback = callback;
    }

    /**
     * Puts the preview and the scanning frame in the container and starts the preview.
     */
    public void startPreview(FrameLayout frame) {
        container = frame;
        SurfaceView surface = new SurfaceView(context);
        surface.getHolder().addCallback(this);
        frameView = new FrameView(context);
        container.addView(surface);
        container.addView(frameView);
    }

    public void startCameraPreview() {
        if (camera != null) {
            camera.setPreviewCallback(this);
            camera.startPreview();
        }
    }

    public void stopCameraPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * While true, frames are not handed to the callback.
     */
    public void waiteScanPreview(boolean wait) {
        waiting = wait;
    }

    /**
     * Stops the preview, releases the camera and empties the container.
     */
    public void stopPreview() {
        stopCameraPreview();
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (container != null) {
            container.removeAllViews();
        }
    }

    public void setFrameColor(int color) {
        if (frameView != null) {
            frameView.setColor(color);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (waiting || callback == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        // The scanning area is the centred rectangle of 3/4 of the width and 1/2 of the height.
        int frameWidth = size.width * 3 / 4;
        int frameHeight = size.height / 2;
        if (callback.cameraPreviewCallback(data, new Point(size.width, size.height), frameWidth, frameHeight,
                (size.width - frameWidth) / 2, (size.height - frameHeight) / 2)) {
            waiting = true;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        startCameraPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCameraPreview();
    }

    /**
     * The scanning frame: a rectangle outline over the preview, in the area that is decoded.
     */
    private static class FrameView extends View {

        private final Paint paint = new Paint();

        FrameView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
            paint.setColor(Color.WHITE);
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            canvas.drawRect(w / 8f, h / 4f, w * 7 / 8f, h * 3 / 4f, paint);
        }
    }
}
