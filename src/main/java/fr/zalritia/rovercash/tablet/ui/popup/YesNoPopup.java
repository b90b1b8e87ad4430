/*
 * Shows a modal yes/no dialog built from the popup_yes_no layout, with optional message, button
 * labels and a picture. Callers set the text, picture and listeners first, then call show(), which
 * inflates a fresh view, creates the AlertDialog and wires the cross, yes and no buttons to the
 * stored listeners. close() dismisses the dialog that the last show() created.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class YesNoPopup {

    private Context context;
    private String message;
    private AlertDialog alertDialog;
    /**
     * Starts as a no-op listener, so the yes and no handlers can call it even if
     * setOnValidateListener was never used.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onPopupValidated(boolean yes) {
        }
    };
    /**
     * Same no-op default as onPopupValidated, so the cross handler always has something to call.
     */
    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {
        }
    };

    /**
     * Empty by default; show() only replaces the layout's button text when this is not blank.
     */
    private String yesButtonText = "";
    private String noButtonText = "";
    private Bitmap imgBitmap;

    public YesNoPopup(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void setOnCloseListener(OnPopupCancelledListener onPopupCancelled) {
        this.onPopupCancelled = onPopupCancelled;
    }
    public void setOnValidateListener(OnPopupValidatedListener onPopupValidated) {
        this.onPopupValidated = onPopupValidated;
    }

    public void setYesButtonText(String yesButtonText) {
        this.yesButtonText = yesButtonText;
    }

    public void setNoButtonText(String noButtonText) {
        this.noButtonText = noButtonText;
    }

    public void setPicture(Bitmap map){
        imgBitmap = map;
    }

    /**
     * Builds a new dialog on each call and overwrites alertDialog, so close() only reaches the
     * most recent one.
     */
    public void show() {
        LayoutInflater layoutInflaterAndroid = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) layoutInflaterAndroid.inflate(R.layout.popup_yes_no, null, false);

        // creating alert
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialog = alertDialogBuilder.create();
        // Sets the view with zero spacing on all four sides.
        alertDialog.setView(view, 0, 0, 0, 0);

        View cross = view.findViewById(R.id.cross);
        TextView message = view.findViewById(R.id.message);
        Button yes = view.findViewById(R.id.buttonYes);
        Button no = view.findViewById(R.id.buttonNo);
        ImageView img;
        if(imgBitmap != null){
            img = view.findViewById(R.id.photo);
            // The picture is scaled to a fixed width of 512 px and its height follows the source
            // ratio. For example, 1024x768 gives a ratio of 0.5 and a height of 384.
            int desiredWidth = 512;

            double aspectRatio = ((double) desiredWidth / (double) imgBitmap.getWidth());
            int newHeight = (int) (imgBitmap.getHeight() * aspectRatio);

            Bitmap newBitmap = Bitmap.createScaledBitmap(imgBitmap, desiredWidth, newHeight, true);

            img.setImageBitmap(newBitmap);
            img.setVisibility(View.VISIBLE);
        }

        // A blank message keeps whatever text the layout defines.
        if (StringUtils.isNotBlank(this.message)) {
            message.setText(this.message);
        }

        if (StringUtils.isNotBlank(yesButtonText))
            yes.setText(yesButtonText);

        if (StringUtils.isNotBlank(noButtonText))
            no.setText(noButtonText);

        // The cross notifies the cancel listener and then dismisses.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });

        // No reports false to the validate listener before dismissing.
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupValidated.onPopupValidated(false);
                alertDialog.dismiss();
            }
        });

        // Yes dismisses first and only then reports true, so the listener runs with this dialog
        // already closing.
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                onPopupValidated.onPopupValidated(true);
            }
        });

        // Back and outside taps cannot close the dialog, which leaves the cross, yes, no or
        // close() as the only exits.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * show() must have been called first, since alertDialog is only assigned there.
     */
    public void close() {
        alertDialog.dismiss();
    }

    public interface OnPopupValidatedListener {
        void onPopupValidated(boolean yes);
    }

    public interface OnPopupCancelledListener {
        void onPopupCancelled();
    }
}
