/*
 * Shows a modal dialog with a message and one text field, and hands the entered text to a listener
 * when the user confirms. The setters configure input type, decimal-only digits, hint, default
 * value, size, multi-line mode and whether blank input is refused. They only take effect if called
 * before show, which reads them once while building the views. Confirmation comes from the
 * validate button or, for single-line input, the keyboard's Done action; both paths run the same
 * blank check, hide the keyboard, dismiss the dialog and then notify.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import org.apache.commons.lang3.StringUtils;

public class InputPopup {


    private OnInputPopupValidatedListener onValidateListener = new OnInputPopupValidatedListener() {
        @Override
        public void onValidated(String input) {

        }
    };

    private OnInputPopupCloseListener onCloseListener = new OnInputPopupCloseListener() {
        @Override
        public void onClose() {

        }
    };

    private Context context;
    private String message = "";
    private String buttonText = "";
    /**
     * Null means no hint; StringUtils.isNotBlank treats null as blank, so show skips it.
     */
    private String hint = null;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private boolean onDecimal = false;
    private String defaultValue = "";
    /**
     * When true, blank or whitespace-only text is refused with a toast placed under the field, and
     * the dialog stays open.
     */
    private boolean forceInput;
    private boolean mLargeInput;
    private boolean mMultiLineInput;



    public InputPopup(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public InputPopup(Context context, String message, String buttonText) {
        this.context = context;
        this.message = message;
        this.buttonText = buttonText;
    }


    public void setOnCloseListener(OnInputPopupCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnValidateListener(OnInputPopupValidatedListener onValidateListener) {
        this.onValidateListener = onValidateListener;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public void setOnDecimal() {
        this.onDecimal = true;
    }

    public void setForceInput(boolean forceInput) {
        this.forceInput = forceInput;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setLargeInput(boolean largeInput) {
        mLargeInput = largeInput;
    }

    public void setMultiLineInput(boolean multiLineInput) {
        mMultiLineInput = multiLineInput;
    }

    @SuppressLint("InflateParams")
    public void show() {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout view = (LinearLayout) li.inflate(R.layout.popup_input_message, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        //Ajout des différents boutons


        View cross = view.findViewById(R.id.cross);
        TextView message = (TextView) view.findViewById(R.id.message);
        final EditText input = (EditText) view.findViewById(R.id.input);
        Button validate = (Button) view.findViewById(R.id.button);

        // The type is applied first and the key listener after it, so with onDecimal the digits
        // listener (no sign, decimal point allowed) governs what can be typed.
        input.setInputType(inputType);
        if (onDecimal) {
            input.setKeyListener(DigitsKeyListener.getInstance(false, true));
        }

        // 250 dp is converted to pixels for the current screen density; multi-line mode sets the
        // same width itself, so large input changes nothing more when both are on.
        if (mLargeInput){
            input.getLayoutParams().width = (int) DisplayUtils.convertDpToPixel(250, context);
        }

        if (mMultiLineInput){
            input.getLayoutParams().width = (int) DisplayUtils.convertDpToPixel(250, context);
            input.getLayoutParams().height = (int) DisplayUtils.convertDpToPixel(150, context);
            // The multi-line flag is ORed into the current type so the class chosen by
            // setInputType is kept; the field then shows up to five lines within the 150 dp
            // height.
            input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setSingleLine(false);
            input.setMaxLines(5);
        }

        if (StringUtils.isNotBlank(this.message)) {
            message.setText(this.message);
        }
        // A blank default value is not written, so a whitespace-only default leaves the field
        // empty.
        if (StringUtils.isNotBlank(this.defaultValue)) {
            input.setText(defaultValue);
        }
        if (StringUtils.isNotBlank(buttonText)) {
            validate.setText(buttonText);
        }
        if (StringUtils.isNotBlank(hint)) {
            input.setHint(hint);
        }
        // The keyboard is hidden and the dialog dismissed first, then the close listener runs
        // last, after the dialog is gone.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(context, input);
                alertDialog.dismiss();
                onCloseListener.onClose();
            }
        });
        // Done is handled only for single-line input; a multi-line field confirms through the
        // button alone.
        if (!mMultiLineInput){
            input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Returns true only when the text was accepted; for other actions or a refused
                    // blank input it returns false, so the editor's default handling still runs.
                    boolean res = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String searchString = input.getText().toString();
                        if (StringUtils.isBlank(searchString) && forceInput) {
                            ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.empty_search));
                            popup.setToastPosition(UiUtils.getAbsoluteLeft(input), UiUtils.getAbsoluteBottom(input));
                            popup.show();
                        } else {
                            KeyboardUtils.hideKeyboard(context, input);
                            alertDialog.dismiss();
                            onValidateListener.onValidated(searchString);
                            res = true;
                        }
                    }
                    return res;
                }
            });
        }
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed untrimmed: "  12 " reaches the listener as is, and isBlank
                // only decides whether forceInput refuses it.
                String searchString = input.getText().toString();
                if (StringUtils.isBlank(searchString) && forceInput) {
                    ToastPopup popup = new ToastPopup(context, CommonsCore.getResourceString(R.string.empty_search));
                    popup.setToastPosition(UiUtils.getAbsoluteLeft(input), UiUtils.getAbsoluteBottom(input));
                    popup.show();
                } else {
                    KeyboardUtils.hideKeyboard(context, input);
                    alertDialog.dismiss();
                    onValidateListener.onValidated(searchString);
                }
            }
        });

        // Back presses and outside touches cannot close the dialog, so only the cross or a
        // confirmation ends it.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }


    public interface OnInputPopupValidatedListener{
        void onValidated(String input);
    }
    public interface OnInputPopupCloseListener{
        void onClose();
    }

}
