/*
 * Shows a non-cancellable cash-payment dialog and records the chosen amount as an LMBEspeces
 * payment on the current document. The amount field is prefilled with the given amount. Up to four
 * quick buttons offer amounts from Maths.getUsefullPaymentAmountsFor. A quick button, the validate
 * button or, for non-negative amounts, the keyboard Done action sends an amount to
 * onPopupValidated, which adds the payment and refreshes the payment fragment. The cross hides the
 * keyboard, refreshes through onPopupCancelled without adding a payment, and dismisses. show()
 * sets the view field that setOnCashListener reads, so it must run first.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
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
import fr.zalritia.core.model.payment.LMBEspeces;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhonePopupEspecePayment {
    private LinearLayout view;
    private MainPhoneFragmentActivity context;
    private BigDecimal defaultAmount;
    private EditText amountInput;
    /**
     * Set in show() when the default amount is negative. The field then keeps only the first
     * clear-on-click listener and gets no text watcher and no Done action.
     */
    private boolean isRemboursement = false;

    public interface OnPopupValidatedListener {
        void onPopupValidated(BigDecimal amount);
    }

    public interface OnPopupCancelledListener {
        void onPopupCancelled();
    }

    public PhonePopupEspecePayment(MainPhoneFragmentActivity context, BigDecimal amt) {
        this.context = context;
        this.defaultAmount = amt;
    }

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (LinearLayout) layoutInflater.inflate(R.layout.p_popup_espece_payment, null, false);
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);


        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Neither back nor an outside touch closes the dialog, so it ends only through the cross,
        // a quick button or validation.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(view, 0, 0, 0, 0);


        View cross = view.findViewById(R.id.cross);
        amountInput = (EditText) view.findViewById(R.id.popup_amt);
        final TextView validate = (TextView) view.findViewById(R.id.validate);

        if (defaultAmount != null) {
            // toPlainString avoids exponent notation, so an amount such as 1E+1 shows as "10".
            amountInput.setText(defaultAmount.toPlainString());
        }

        // The first click clears the prefilled amount so the user types from empty, then removes
        // itself so later clicks keep what was typed.
        amountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountInput.setText("");
                amountInput.setOnClickListener(null);
            }
        });

        // A negative default, for example -12.50, marks the popup as a refund.
        if(defaultAmount.doubleValue() < 0){
            isRemboursement = true;
        }


        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(context, amountInput);
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });

        if(!isRemboursement) {
            // For a normal payment this replaces the identical clear-on-first-click listener set
            // above.
            amountInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amountInput.setText("");
                    amountInput.setOnClickListener(null);
                }
            });

            amountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any edit resets the validate button label to the R.string.val text.
                    validate.setText(CommonsCore.getResourceString(R.string.val));
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Returning the result of validateAmount consumes the Done action only
                        // when the amount parsed. On invalid input, false lets the default editor
                        // handling run.
                        return validateAmount(alertDialog, amountInput);
                    }
                    return false;
                }
            });
        }

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAmount(alertDialog, amountInput);
            }
        });

        setOnCashListener(alertDialog);

        alertDialog.show();
    }




    private void setOnCashListener(final AlertDialog alertDialog) {
        final TextView b1 = view.findViewById(R.id.b1);
        final TextView b2 = view.findViewById(R.id.b2);
        final TextView b3 = view.findViewById(R.id.b3);
        final TextView b4 = view.findViewById(R.id.b4);
        final ArrayList<Pair<TextView, BigDecimal>> billets = new ArrayList<>();
        // Entry 0 of the returned list is skipped; entries 1 to 4 map to b1 to b4. For example, a
        // list of three amounts shows only b1 and b2, and the other buttons keep their layout
        // visibility.
        List<BigDecimal> payments = Maths.getUsefullPaymentAmountsFor(defaultAmount);

        if (payments.size() >= 2) {
            billets.add(new Pair<TextView, BigDecimal>(b1, payments.get(1)));
            b1.setText(payments.get(1).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b1.setVisibility(View.VISIBLE);
        }
        if (payments.size() >= 3) {
            billets.add(new Pair<TextView, BigDecimal>(b2, payments.get(2)));
            b2.setText(payments.get(2).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b2.setVisibility(View.VISIBLE);
        }
        if (payments.size() >= 4) {
            billets.add(new Pair<TextView, BigDecimal>(b3, payments.get(3)));
            b3.setText(payments.get(3).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b3.setVisibility(View.VISIBLE);
        }
        if (payments.size() >= 5) {
            billets.add(new Pair<TextView, BigDecimal>(b4, payments.get(4)));
            b4.setText(payments.get(4).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b4.setVisibility(View.VISIBLE);
        }

        for (int i = 0; i < billets.size(); i++) {
            // A final copy of the loop index is needed for the anonymous listener to capture. A
            // quick button validates its amount directly, without hiding the keyboard.
            final int index = i;
            billets.get(i).first.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupValidated.onPopupValidated(billets.get(index).second);
                    alertDialog.dismiss();
                }
            });
        }
    }




    /**
     * Returns true after passing the parsed amount on and dismissing the dialog, and returns false
     * with a toast when the text is not a number, leaving the dialog open.
     */
    private boolean validateAmount(AlertDialog alertDialog, EditText amountInput) {
        String amtTxt = amountInput.getText().toString();
        BigDecimal amt;

        try {
            int amountScale = LMBPriceDisplay.getScaleIntValue();
            amt = new BigDecimal(amtTxt);
            // Rounds half up to the display scale. For example, with scale 2, "12.345" becomes
            // 12.35 and "7" becomes 7.00. An empty field throws NumberFormatException and ends in
            // the invalid-amount toast.
            amt = amt.setScale(amountScale, BigDecimal.ROUND_HALF_UP);
            LMBLog.d("ReglementAmountPopup", "Keyed big decimal value : " + amtTxt + " ; scaled to " + amt.toPlainString());
        } catch (NumberFormatException nfe) {
            Toast.makeText(context, CommonsCore.getResourceString(R.string.invalid_amt), Toast.LENGTH_SHORT).show();
            LMBLog.w("ReglementAmountPopup", "Tried to keyed invalid big decimal value : " + amtTxt);
            return false;
        }

        KeyboardUtils.hideKeyboard(context, amountInput);
        onPopupValidated.onPopupValidated(amt);
        alertDialog.dismiss();
        return true;
    }


    /**
     * Fixed handler, not supplied by callers: every validated amount becomes a cash payment on the
     * document held by CurrentDocumentHolder, followed by a refresh of the payment fragment with
     * TRUE.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onPopupValidated(BigDecimal amount) {
            LMBEspeces esp = new LMBEspeces(amount);
            CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(esp);
            context.refreshFragmentPaiement(Boolean.TRUE);
        }
    };

    /**
     * Cancelling only refreshes the payment fragment through its no-argument form and adds nothing
     * to the document.
     */
    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {
            context.refreshFragmentPaiement();
        }
    };

}
