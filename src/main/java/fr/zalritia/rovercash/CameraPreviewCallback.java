package fr.zalritia.rovercash;

import android.graphics.Point;

/**
 * Receives each camera preview frame from CameraController: the frame's data, the preview size
 * and the scanning area inside it. Returning true stops the scanning of later frames.
 */
public interface CameraPreviewCallback {

    boolean cameraPreviewCallback(byte[] data, Point previewSize, int frameWidth, int frameHeigth, int offsetX, int offsetY);
}
