/*
 * Shows a single shared modal message dialog, inflated from popup_generic_message, with a close
 * cross and a validation button. Each button calls its listener and then dismisses the dialog.
 * getInstance keeps the first Activity and message ever passed, so later text changes go through
 * updateDisplayedMessage. The text and validate views exist only once show() has inflated the
 * layout, so updateDisplayedMessage and the button visibility methods need a prior show().
 * isVisible stops a second dialog from being built while one is marked as showing.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class AlertMessagePopup {

    public interface OnMessagePopupValidatedListener {
        void onValidated();
    }

    public interface OnMessagePopupCloseListener {
        void onClose();
    }

    /**
     * No-op defaults, so a click never reaches a null listener unless a setter was given null.
     */
    private OnMessagePopupValidatedListener onValidateListener = new OnMessagePopupValidatedListener() {
        @Override
        public void onValidated() {
        }
    };
    private OnMessagePopupCloseListener onCloseListener = new OnMessagePopupCloseListener() {
        @Override
        public void onClose() {
        }
    };

    /**
     * Shared instance holding the Activity from the first getInstance call. That Activity is used
     * for every later show().
     */
    private static AlertMessagePopup INSTANCE;

    private boolean isVisible = false;

    private Activity context; // Contexte utilisé.
    private String message = "";
    private String buttonText = "";

    private TextView text;
    private Button validate;

    /**
     * Both flags are read only inside show(), so they must be set before it to take effect.
     */
    private boolean systemAlert = false;
    private boolean cancellable = true;

    private AlertDialog alertDialog = null;

    private AlertMessagePopup(Activity context, String message) {
        this.context = context;
        this.message = message;
    }

    public void setOnCloseListener(OnMessagePopupCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnValidateListener(OnMessagePopupValidatedListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    /**
     * Arguments are used only on the first call; afterwards the existing instance is returned
     * unchanged.
     */
    public static synchronized AlertMessagePopup getInstance(Activity context, String message) {
        if (INSTANCE == null) {
            INSTANCE = new AlertMessagePopup(context, message);
        }
        return INSTANCE;
    }

    public void setTypeSystemAlert() {
        this.systemAlert = true;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * INVISIBLE keeps the button's space in the layout, unlike GONE.
     */
    public void hideValidationButton() {
        this.validate.setVisibility(View.INVISIBLE);
    }

    public void showValidationButton() {
        this.validate.setVisibility(View.VISIBLE);
    }

    /**
     * Null becomes an empty string, and the text is stored for the next show() as well as
     * displayed now.
     */
    public void updateDisplayedMessage(@Nullable String msg) {
        message = msg == null ? "" : msg;
        text.setText(message);
    }

    /**
     * isVisible is reset only when a dialog was built, so dismiss before any show() has no effect.
     */
    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            isVisible = false;
        }
    }

    @SuppressLint("InflateParams")
    public void show() {
        // While marked visible, a repeat call does nothing, even if the message changed.
        if (!isVisible) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.popup_generic_message, null, false);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            alertDialog = dialogBuilder.create();

            alertDialog.setView(view, 0, 0, 0, 0);

            // TYPE_SYSTEM_ALERT lets the window appear above other apps, which Android allows only
            // with the system-alert-window permission.
            if (systemAlert) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }

            View okButton = view.findViewById(R.id.cross);
            text = (TextView) view.findViewById(R.id.message);
            validate = (Button) view.findViewById(R.id.button);

            // A blank message keeps whatever text the layout defines.
            if (StringUtils.isNotBlank(message)) {
                text.setText(message);
            }

            if (StringUtils.isNotBlank(buttonText)) {
                validate.setText(buttonText);
            }

            // When not cancellable, the cross is removed entirely. With back and outside taps
            // disabled below, the validation button or dismiss() are then the only ways to close
            // it.
            if (cancellable) {
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCloseListener.onClose();
                        alertDialog.dismiss();
                        isVisible = false;
                    }
                });
            } else {
                okButton.setVisibility(View.GONE);
            }

            validate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onValidateListener.onValidated();
                    alertDialog.dismiss();
                    isVisible = false;
                }
            });

            // The back key and outside touches never close the dialog, so closing always goes
            // through the buttons or dismiss().
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            // Set before the posted show runs, so a second call in the meantime is already
            // ignored.
            isVisible = true;

            // Posting to the UI thread lets show() be called from another thread. If the activity
            // is finishing, nothing is shown, yet isVisible stays true until dismiss().
            context.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (!context.isFinishing()) {
                        alertDialog.show();
                    }
                }
            });
        }
    }

}
