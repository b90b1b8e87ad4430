/*
 * Shows a dialog for keying a card payment amount, prefilled with a default value. On validation
 * it adds an LMBCard for that amount to the current document's payments and refreshes the
 * activity's payment fragment. show() inflates the view and wires the cross, the amount field, the
 * keyboard Done action and the validate button. Done and validate both go through validateAmount,
 * which parses and rounds the text before calling the validated listener. The listeners stay at
 * their defaults because the class offers no setters.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBPriceDisplay;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.payment.LMBCard;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;

public class PhonePopupCardPayment {

    private MainPhoneFragmentActivity context;
    private BigDecimal defaultAmount;

    /**
     * The only handler for a valid amount; it receives the amount already rounded by
     * validateAmount.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onPopupValidated(BigDecimal amt) {
            LMBCard card = new LMBCard(amt);
            CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(card);
            context.refreshFragmentPaiement(true);
        }
    };

    /**
     * No-op, so the cross only closes the dialog.
     */
    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {
        }
    };
    /**
     * Assigned in show() and null before it.
     */
    private EditText amountInput;
    private LinearLayout view;

    public PhonePopupCardPayment(MainPhoneFragmentActivity context, BigDecimal amt) {
        this.context = context;
        defaultAmount = amt;
    }

    /**
     * Must run after show(), because amountInput is only set there. Passing false locks the field
     * and drops its clear-on-tap handler; passing true changes nothing, so it cannot undo a lock.
     */
    public void setEditable(boolean isEditable) {
        if (!isEditable) {
            this.amountInput.setFocusable(false);
            this.amountInput.setOnClickListener(null);
            this.amountInput.setEnabled(false);
        }
    }

    public void show() {
        view = (LinearLayout) ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.p_popup_card_payment, null, false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(view,0,0,0,0);

        View cross  = view.findViewById(R.id.cross);
        amountInput  = view.findViewById(R.id.popup_amt);
        View validate  = view.findViewById(R.id.validate);

        if (defaultAmount != null) {
            // toPlainString avoids exponent notation, so a default of 1E+2 shows as 100.
            amountInput.setText(defaultAmount.toPlainString());
        }

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });

        amountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap wipes the prefilled amount, then the handler removes itself so
                // later taps keep the typed text.
                amountInput.setText("");
                amountInput.setOnClickListener(null);
            }
        });
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returns false for an invalid amount, so the Done action is not reported as
                    // handled and the dialog stays open.
                    return validateAmount(alertDialog, amountInput);
                }
                return false;
            }

        });
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAmount(alertDialog, amountInput);
            }
        });

        alertDialog.show();
    }

    /**
     * Parses the text and rounds half up to the price display scale; with scale 2, "12.345"
     * becomes 12.35 and "12.344" becomes 12.34. Empty or non-numeric text throws
     * NumberFormatException, which shows a toast, logs and returns false with the dialog still
     * open. On success the keyboard is hidden, the listener runs, and only then is the dialog
     * dismissed.
     */
    private boolean validateAmount(AlertDialog alertDialog, EditText amountInput) {
        String amtTxt = amountInput.getText().toString();
        BigDecimal amt;
        try {
            int amountScale = LMBPriceDisplay.getScaleIntValue();
            amt = new BigDecimal(amtTxt).setScale(amountScale, BigDecimal.ROUND_HALF_UP);
            LMBLog.d("ReglementAmountPopup", "Keyed big decimal value : " + amtTxt + " ; scaled to " + amt.toPlainString());
        } catch (NumberFormatException nfE) {
            Toast.makeText(context, CommonsCore.getResourceString(R.string.invalid_amt), Toast.LENGTH_SHORT).show();
            LMBLog.w("ReglementAmountPopup", "Tried to keyed invalid big decimal value : " + amtTxt);
            return false;
        }
        KeyboardUtils.hideKeyboard(context, amountInput);
        onPopupValidated.onPopupValidated(amt);
        alertDialog.dismiss();
        return true;
    }

    public interface OnPopupValidatedListener {
        void onPopupValidated(BigDecimal amount);
    }

    public interface OnPopupCancelledListener {
        void onPopupCancelled();
    }
}
