/*
 * Scans barcodes from the camera preview and passes each decoded text to the EasySelect QR parser.
 * The preview is built on the first window focus, resumed on later focus, and paused and stopped
 * when focus is lost. A frame counts as a match only when it decodes as one of the hinted formats
 * and the parser returns info; the preview frame then turns green.
 */
package fr.zalritia.rovercash;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.epson.easyselect.EasySelect;
import com.epson.easyselect.EasySelectInfo;

public class TestToDelete extends Activity implements CameraPreviewCallback {

	CameraController cameraController;
	private EasySelect mEasySelect;
	private EasySelectInfo mEasySelectInfo = null;

	/**
	 * Set after the first focus, so the preview view is created once and then only restarted.
	 */
	private boolean mIsCreatePreview = false;
	private BarcodeManager mBarcodeManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_test_______);

		mEasySelect = new EasySelect();

		initCamera();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	private void initCamera(){
		cameraController = new CameraController(this);
		cameraController.setFocus();

		// The preview callback and the barcode manager are set up only for a supported camera.
		// Frames therefore reach cameraPreviewCallback only when mBarcodeManager exists.
		if (cameraController.isSuport()) {
			cameraController.setCameraPreviewCallback(this);
			mBarcodeManager = new BarcodeManager();
			// Decoding is limited to these four formats.
			BarcodeManager.BARCODE_TYPE[] hints = new BarcodeManager.BARCODE_TYPE[] { BarcodeManager.BARCODE_TYPE.CODE_128, BarcodeManager.BARCODE_TYPE.CODABAR, BarcodeManager.BARCODE_TYPE.CODE_39, BarcodeManager.BARCODE_TYPE.AZTEC };
			mBarcodeManager.setDecodHints(hints);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (cameraController != null && cameraController.isSuport()) {

			if (hasFocus) {
				if (!mIsCreatePreview) {
					createCameraPreview();
					mIsCreatePreview = true;
				} else {
					cameraController.startCameraPreview();
					cameraController.waiteScanPreview(false);
				}
			} else {
				// Scanning is paused before the preview stops, and on regaining focus it is
				// resumed only after the preview restarts.
				cameraController.waiteScanPreview(true);
				cameraController.stopCameraPreview();
			}
		}

	}

	public void createCameraPreview() {
		FrameLayout frame = (FrameLayout) this.findViewById(R.id.scan);
		cameraController.startPreview(frame);
	}

	public void releaseCameraPreview() {
		cameraController.stopPreview();
	}

	/**
	 * Returns true only when a frame decodes and parses into EasySelect info. Null data, a failed
	 * decode or a null parse result all return false, and in those cases the frame color is left
	 * as it is.
	 */
	@Override
	public boolean cameraPreviewCallback(byte[] data, Point previewSize, int frameWidth, int frameHeigth, int offsetX, int offsetY) {

		if (data == null)
			return false;

		if (!mBarcodeManager.decode(data, previewSize, frameWidth, frameHeigth, offsetX, offsetY))
			return false;

		mEasySelectInfo = mEasySelect.parseQR(mBarcodeManager.getStringResult());

		if (mEasySelectInfo != null) {
			cameraController.setFrameColor(Color.GREEN);
			return true;
		}
		return false;
	}

}
