/*
 * Shows a one-field text dialog under a title and hands the typed text to a caller-supplied
 * listener. Callers set listeners and input type, then call show, which builds a new dialog on
 * each call. Text is accepted by the validate button or the keyboard's done action with the same
 * checks: blank text shows a toast under the field and keeps the dialog open, otherwise the
 * keyboard is hidden, the dialog dismissed and the validate listener called. The cross is the only
 * other way out and fires the close listener.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.ToastPopup;

import org.apache.commons.lang3.StringUtils;

public class PhoneInputPopup {


    public interface OnInputPopupValidatedListener {
        void onValidated(String input);
    }

    public interface OnInputPopupCloseListener {
        void onClose();
    }

    /**
     * No-op defaults let show work when the caller sets no listeners.
     */
    private OnInputPopupValidatedListener onPopupValidated = new OnInputPopupValidatedListener() {
        @Override
        public void onValidated(String input) {

        }
    };

    private OnInputPopupCloseListener onPopupCancelled = new OnInputPopupCloseListener() {
        @Override
        public void onClose() {

        }
    };

    private Context context;
    private String message;
    /**
     * Read only inside show, so setInputType has to be called before show to take effect.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;


    public PhoneInputPopup(Context context, String message) {
        this.context = context;
        this.message = message;
    }


    public void setOnCloseListener(OnInputPopupCloseListener onCloseListener) {
        this.onPopupCancelled = onCloseListener;
    }

    public void setOnValidateListener(OnInputPopupValidatedListener onValidateListener) {
        this.onPopupValidated = onValidateListener;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.p_input_popup, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);
        TextView title = (TextView) view.findViewById(R.id.p_title);
        TextView validate = (TextView) view.findViewById(R.id.p_popup_validate);
        final EditText input = (EditText) view.findViewById(R.id.p_popup_edit);
        View cross = view.findViewById(R.id.p_popup_cross);

        input.setInputType(inputType);
        title.setText(message);


        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(context, input);
                onPopupCancelled.onClose();
                alertDialog.dismiss();
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the done action is handled; returning false for other actions or for blank
                // text leaves the event to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String text = input.getText().toString();
                    if (StringUtils.isBlank(text)) {
                        ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.empty_search));
                        popup.setToastPosition(UiUtils.getAbsoluteLeft(input), UiUtils.getAbsoluteBottom(input));
                        popup.show();
                    } else {
                        // Keyboard and dialog are closed before the callback runs, in the same
                        // order as the validate button.
                        KeyboardUtils.hideKeyboard(context, input);
                        alertDialog.dismiss();
                        onPopupValidated.onValidated(text);
                        result = true;
                    }
                }
                return result;
            }

        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                // Whitespace-only text counts as blank here, as in the done action.
                if (StringUtils.isBlank(text)) {
                    ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.empty_search));
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(input), UiUtils.getAbsoluteBottom(input));
                    popup.show();
                } else {
                    KeyboardUtils.hideKeyboard(context, input);
                    alertDialog.dismiss();
                    onPopupValidated.onValidated(text);
                }
            }
        });

        // Back and outside touches are disabled, so the cross and a valid input are the only ways
        // to close the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

}
