/*
 * Lets the client-creation screen take a photo either from the gallery or from the camera through
 * a small two-entry dialog. The constructor prepares a temporary pictures folder under the app's
 * external files directory, and show builds the dialog whose entries fire activity intents. Both
 * results return to PCreateClient's onActivityResult, told apart by request code 0 for the gallery
 * and 1 for the camera.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.PCreateClient;

import java.io.File;

public class PhoneChoixPhotoPopup {

	/**
	 * Subfolder name used under the external pictures directory.
	 */
	public final String APP_TAG = "RoverCash_tmp";

	private PCreateClient activity;
	private AlertDialog alertDialog;
	private File mediaStorageDirectory;

	public PhoneChoixPhotoPopup(PCreateClient activity) {
		this.activity = activity;
		mediaStorageDirectory = new File(activity.getApplicationContext().getExternalFilesDir(
				Environment.DIRECTORY_PICTURES), APP_TAG);
		
		// Each new popup resets this path: an existing entry is deleted before mkdirs builds it
		// again.
		if(mediaStorageDirectory.exists()) {
			mediaStorageDirectory.delete();
		}
		
		mediaStorageDirectory.mkdirs(); // recréation dossier photo
	}

	public void show() {
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.p_choix_photo_popup, null, false);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialog = alertDialogBuilder.create();
		alertDialog.setView(view, 0, 0, 0, 0);

		View addGallery = view.findViewById(R.id.p_popup_add_from_gallery);
		View addPhone = view.findViewById(R.id.p_popup_add_from_phone);

		addGallery.setOnClickListener(OnClickGallery);
		addPhone.setOnClickListener(OnClickPhone);

		alertDialog.show();
	}

	/**
	 * show must run first, since alertDialog is only created there; hide keeps the dialog object
	 * rather than dismissing it.
	 */
	public void hide() {
		alertDialog.hide();
	}

	private View.OnClickListener OnClickGallery = new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 0 marks a gallery pick in the activity's result handler.
			activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"),0);
		}
	};

	private View.OnClickListener OnClickPhone = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
				// Request code 1 marks a camera result; no EXTRA_OUTPUT is put on this intent, and
				// when no app resolves it the tap does nothing.
				activity.startActivityForResult(takePictureIntent, 1);
			}
		}
	};
}
