/*
 * Builds and shows a modal message dialog from the p_message_popup layout, with a title, an
 * optional message and a validate button whose label can be replaced. Constructors and setters
 * only store values in fields, and show() reads them when it builds the dialog. The three listener
 * fields start as no-op objects, so the click and cancel handlers set up in show() can call them
 * directly. The cross reports close, the button reports validate, and a back press or outside
 * touch reports cancel. Whether the popup can be cancelled decides both the cross's visibility and
 * the dialog's own cancelable flag.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class PhoneMessagePopup {

    private String title;
    private String message;
    /**
     * Button label; when null or blank, show() keeps whatever text the layout already gives the
     * button.
     */
    private String validate = null;
    /**
     * Drives both the cross visibility and whether back or outside touch can cancel; every
     * constructor that does not take it sets it to true.
     */
    private boolean cancel;

    LinearLayout view;
    private AlertDialog alertDialog = null;
    private Context context;

    public interface OnMessagePopupValidatedListener {
        public void onValidated();
    }

    public interface OnMessagePopupCloseListener {
        public void onClose();
    }

    public interface OnMessagePopupCancelListener {
        public void onCancel();
    }

    /**
     * Default no-op listeners let show()'s handlers call them without null checks; handing null to
     * a setter would make the matching click throw.
     */
    private OnMessagePopupValidatedListener onValidateListener = new OnMessagePopupValidatedListener() {
        public void onValidated() {
        }
    };

    private OnMessagePopupCloseListener onCloseListener = new OnMessagePopupCloseListener() {
        public void onClose() {
        }
    };

    private OnMessagePopupCancelListener onCancelListener = new OnMessagePopupCancelListener() {
        public void onCancel() {
        }
    };

    public PhoneMessagePopup(Context context, String title) {
        this.context = context;
        this.title = title;
        this.cancel = Boolean.TRUE;
    }

    public PhoneMessagePopup(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.cancel = Boolean.TRUE;
    }


    public PhoneMessagePopup(Context context, String title, String message, String validate) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.validate = validate;
        this.cancel = Boolean.TRUE;
    }

    public PhoneMessagePopup(Context context, String title, String message, String validate, boolean cancel) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.validate = validate;
        this.cancel = cancel;
    }

    public PhoneMessagePopup(Context context, String title, boolean cancel) {
        this.context = context;
        this.title = title;
        this.cancel = cancel;
    }

    public void setOnCloseListener(OnMessagePopupCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnValidateListener(OnMessagePopupValidatedListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    public void setOnCancelListener(OnMessagePopupCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Setters only change fields that show() reads, so a dialog already on screen is not updated
     * until show() runs again.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValidateText(String validate) {
        this.validate = validate;
    }

    public void setCancelable(Boolean cancel) {
        this.cancel = cancel;
    }

    /**
     * Does nothing before show(); closing through dismiss() does not fire the cancel listener,
     * which only runs when the dialog itself is cancelled.
     */
    public void dismiss() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }


    /**
     * Each call inflates a new layout and creates a new dialog that replaces alertDialog, so
     * dismiss() and setCanceledOnTouchOutside() act only on the most recent one.
     */
    @SuppressLint("InflateParams")
    public void show() {

        view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.p_message_popup, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        TextView popupTitle = (TextView) view.findViewById(R.id.p_title);
        LinearLayout layoutMsg = (LinearLayout) view.findViewById(R.id.p_message_layout);
        TextView popupMsg = (TextView) view.findViewById(R.id.p_message);
        TextView button = (TextView) view.findViewById(R.id.p_validate);
        View cross = view.findViewById(R.id.cross);


        if (StringUtils.isNotBlank(validate)) {
            button.setText(validate);
        }

        popupTitle.setText(title);

        // A null or empty message hides the whole message block with GONE, so it leaves no blank
        // space under the title.
        if (message != null && !message.isEmpty()) {
            popupMsg.setText(message);
        } else {
            layoutMsg.setVisibility(View.GONE);
        }

        // The cross calls the close listener rather than the cancel one, then dismisses;
        // dismissing does not trigger the cancel listener registered below.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseListener.onClose();
                alertDialog.dismiss();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onValidateListener.onValidated();
                alertDialog.dismiss();
            }
        });

        // Runs on back press or outside touch, and only when the dialog is cancelable.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onCancelListener.onCancel();

            }
        });

        // Applied after the handlers and before show(), so the first frame already has the right
        // cross state.
        setPopupCancelable(cancel);

        alertDialog.show();

    }


    /**
     * Requires show() to have run first, because alertDialog is only created there and is null
     * until then.
     */
    public void setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
        alertDialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
    }


    /**
     * Keeps the cross and dialog cancelability in step: a non-cancelable popup has no cross and
     * ignores back, so the validate button is the only user action that closes it.
     */
    private void setPopupCancelable(Boolean isCancelable) {
        ImageView cross = (ImageView) view.findViewById(R.id.cross);
        if (isCancelable) {
            cross.setVisibility(View.VISIBLE);
        } else {
            cross.setVisibility(View.GONE);
        }
        alertDialog.setCancelable(isCancelable);
    }


}
