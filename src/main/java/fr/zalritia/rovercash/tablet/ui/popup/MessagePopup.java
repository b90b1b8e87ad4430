/*
 * Shows a modal message dialog with a validate button and an optional close cross. It keeps a
 * handle on the open dialog so the caller can change its text, show or hide the button, or dismiss
 * it later. Options such as the system alert window type and cancellability must be set before
 * show, which builds a new dialog and new view references each time it runs. The button calls the
 * validate listener and the cross calls the close listener, each before dismissing.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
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

public class MessagePopup {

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
    private Context context;
    private String message = "";
    private String buttonText = "";
    private boolean systemAlert = false;
    /**
     * These view fields and alertDialog are assigned only in show, so the methods that use them
     * are meant for a popup that has been shown; after a second show they refer to the newest
     * dialog.
     */
    private TextView text;
    private Button validate;
    private boolean cancellable = true;
    private AlertDialog alertDialog = null;


    public MessagePopup(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public MessagePopup(Context context, String message, String buttonText) {
        this.context = context;
        this.message = message;
        this.buttonText = buttonText;
    }

    public void setOnCloseListener(OnMessagePopupCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnValidateListener(OnMessagePopupValidatedListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    public void setTypeSystemAlert(){
        systemAlert = true;
    }

    public void setCancellable(boolean value){
        cancellable = value;
    }

    /**
     * INVISIBLE keeps the button's space in the layout, so hiding it does not shift the message.
     */
    public void hideValidationButton(){
        validate.setVisibility(View.INVISIBLE);
    }

    public void showValidationButton(){
        validate.setVisibility(View.VISIBLE);
    }

    public void updateDisplayedMessage(@Nullable String message){
        // Null becomes an empty string; unlike show, which skips blank text, this always writes,
        // so a blank value clears the displayed message.
        this.message = message == null ? "" : message;

        text.setText(this.message);
    }

    public void dismiss(){
        // The field is null until show has run, so calling dismiss before show does nothing.
        if (alertDialog != null){
            alertDialog.dismiss();
        }
    }

    @SuppressLint("InflateParams")
    public void show() {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout view = (LinearLayout) li.inflate(R.layout.popup_generic_message, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);
        // The window type is set before show adds the window.
        if (systemAlert) {
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }

        //Ajout des différents boutons


        View cross = view.findViewById(R.id.cross);
        text = (TextView) view.findViewById(R.id.message);
        validate = (Button) view.findViewById(R.id.button);

        if (StringUtils.isNotBlank(this.message)) {
            text.setText(this.message);
        }
        if (StringUtils.isNotBlank(buttonText)) {
            validate.setText(buttonText);
        }
        // When not cancellable the cross is removed, and with setCancelable(false) below the
        // validate button or dismiss() is the only way to close the dialog.
        if (cancellable) {
            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCloseListener.onClose();
                    alertDialog.dismiss();
                }
            });
        }
        else {
            cross.setVisibility(View.GONE);
        }
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidateListener.onValidated();
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    public interface OnMessagePopupValidatedListener {
        void onValidated();
    }

    public interface OnMessagePopupCloseListener {
        void onClose();
    }

}
