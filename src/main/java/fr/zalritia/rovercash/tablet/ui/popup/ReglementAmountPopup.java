/*
 * Shows a dialog that cannot be cancelled, in which the user keys an amount; the text is parsed as
 * a BigDecimal at a configurable scale and handed to a validation listener. The constructors and
 * setters only store the header, default amount, hint, scale and listeners. show() inflates the
 * layout, fills the views from those values and wires the close cross, the Done key and the
 * validate button. Both validation paths go through validateAmount, which keeps the dialog open on
 * text it cannot parse and otherwise hides the keyboard, calls the listener and dismisses.
 * setEditable must be called after show(), since amountInput is only assigned there.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

public class ReglementAmountPopup {

    /**
     * A no-op default, so validation can fire the listener without a null check when none was set.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        public void onPopupValidated(BigDecimal descriptorValue){};
    };
    /**
     * A no-op default, called by the close cross when no cancel listener was set.
     */
    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {

        }
    };

    private LinearLayout view;
    private Context context;

    private String header;
    private BigDecimal defaultAmount;
    private EditText amountInput;
    /**
     * Number of decimals kept after parsing; it stays two unless setAmountScale changes it before
     * validation.
     */
    private int amountScale = 2;
    /**
     * The default hint is read from resources when the instance is created; setHint replaces it,
     * and a blank value leaves the layout's own hint.
     */
    private String hint = CommonsCore.getResourceString(R.string.amount);

    public ReglementAmountPopup(Context context, String header, BigDecimal defaultAmount) {
        this.context = context;
        this.header = header;
        this.defaultAmount = defaultAmount;
    }

    public void setOnCloseListener(OnPopupCancelledListener l){
        this.onPopupCancelled = l;
    }

    public void setOnValidateListener(OnPopupValidatedListener l){
        this.onPopupValidated = l;
    }

    public ReglementAmountPopup(Context context, String header) {
        // A null default amount leaves the input empty when the dialog is shown.
        this(context, header, (BigDecimal)null);
    }

    public void setEditable(boolean isEditable) {
        // Only disabling is handled; passing true changes nothing. Removing the click listener
        // also stops the first tap from clearing the prefilled amount.
        if(!isEditable) {
            this.amountInput.setFocusable(false);
            this.amountInput.setOnClickListener(null);
            this.amountInput.setEnabled(false);
        }

    }

    public void setHint(String pHint) {
        this.hint = pHint;
    }

    public void setAmountScale(int scale) {
        this.amountScale = scale;
    }

    public void show(ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
        this.view = (LinearLayout)layoutInflater.inflate(R.layout.popup_new_reglement_basic, parent, false);
        Configuration config = this.context.getResources().getConfiguration();
        int screenWidthDp = config.screenWidthDp;
        int requestedPopupWidth;
        // Narrow screens get 90% of their width, e.g. 400dp gives 360dp; screens 500dp or wider
        // are capped at 500dp, and both values are converted to pixels.
        if(screenWidthDp < 500) {
            requestedPopupWidth = (int)DisplayUtils.convertDpToPixel((float)screenWidthDp * 0.9F, this.context);
        } else {
            requestedPopupWidth = (int)DisplayUtils.convertDpToPixel(500.0F, this.context);
        }

        // -2 is WRAP_CONTENT, so the height follows the content.
        this.view.setLayoutParams(new ViewGroup.LayoutParams(requestedPopupWidth, -2));
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this.context);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The back key and outside touches cannot close the dialog; only the cross or a valid
        // amount do.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(this.view, 0, 0, 0, 0);
        TextView header = (TextView)this.view.findViewById(R.id.header);
        View cross = this.view.findViewById(R.id.cross);
        this.amountInput = (EditText)this.view.findViewById(R.id.popup_amt);
        Button validate = (Button)this.view.findViewById(R.id.validate);
        // A blank header keeps the text from the layout.
        if(StringUtils.isNotBlank(this.header)) {
            header.setText(this.header);
        }

        if(this.defaultAmount != null) {
            this.amountInput.setText(this.defaultAmount.toPlainString());
        }

        if(StringUtils.isNotBlank(this.hint)) {
            this.amountInput.setHint(this.hint);
        }

        cross.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });
        // The first tap clears the prefilled text so a new amount can be typed, then the listener
        // removes itself so later taps keep what was typed.
        this.amountInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReglementAmountPopup.this.amountInput.setText("");
                ReglementAmountPopup.this.amountInput.setOnClickListener((View.OnClickListener)null);
            }
        });
        this.amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is IME_ACTION_DONE. Other actions return false so the keyboard handles them
                // normally, and an invalid amount also returns false, leaving the dialog open.
                return actionId == 6?ReglementAmountPopup.this.validateAmount(alertDialog, ReglementAmountPopup.this.amountInput):false;
            }
        });
        validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ReglementAmountPopup.this.validateAmount(alertDialog, ReglementAmountPopup.this.amountInput);
            }
        });
        alertDialog.show();
    }

    private boolean validateAmount(AlertDialog alertDialog, EditText amountInput) {
        String amtTxt = amountInput.getText().toString();

        BigDecimal amt;
        try {
            // Rounding mode 4 is ROUND_HALF_UP: with scale 2, "12.345" becomes 12.35 and "7"
            // becomes 7.00. Empty or non-numeric text throws NumberFormatException.
            amt = (new BigDecimal(amtTxt)).setScale(this.amountScale, 4);
            LMBLog.d("ReglementAmountPopup", "Keyed big decimal value : " + amtTxt + " ; scaled to " + amt.toPlainString());
        } catch (NumberFormatException e) {
            LMBLog.w("ReglementAmountPopup", "Tried to keyed invalid big decimal value : " + amtTxt);
            // Returning false keeps the dialog open with the text unchanged so the user can
            // correct it.
            return false;
        }

        // The keyboard is hidden first, and the listener runs before dismiss, while the dialog is
        // still showing.
        KeyboardUtils.hideKeyboard(this.context, amountInput);
        this.onPopupValidated.onPopupValidated(amt);
        alertDialog.dismiss();
        return true;
    }

    public interface OnPopupCancelledListener {
        void onPopupCancelled();
    }

    public interface OnPopupValidatedListener {
        void onPopupValidated(BigDecimal value);
    }

}
