/*
 * Cash-payment dialog around an amount field pre-filled with the given amount. show inflates the
 * layout and wires the cross, the field and the validate button. For a negative amount the field
 * is read-only and no shortcut buttons are wired. Otherwise the field clears on the first tap and
 * up to four shortcut buttons offer amounts from Maths.getUsefullPaymentAmountsFor. Typed amounts
 * pass through validateAmount, which parses and rounds them; shortcut amounts reach the validated
 * listener unrounded. The setters take ReglementAmountPopup's listener interfaces.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.compta.Maths;
import fr.zalritia.rovercash.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PopupPaymentEspece {
	public interface OnPopupValidatedListener {
		public void onPopupValidated(BigDecimal amount);
	}

	public interface OnPopupCancelledListener {
		public void onPopupCancelled();
	}

  	/**
  	 * Decimal places kept by validateAmount; with HALF_UP rounding, 12.345 becomes 12.35.
  	 */
  	private int amountScale = 2;

    /**
     * No-op defaults, so the popup can be shown with no listener set.
     */
    private ReglementAmountPopup.OnPopupValidatedListener onPopupValidated = new ReglementAmountPopup.OnPopupValidatedListener() {
		@Override
		public void onPopupValidated(BigDecimal amount) {
		}
	};

    private ReglementAmountPopup.OnPopupCancelledListener onPopupCancelled = new ReglementAmountPopup.OnPopupCancelledListener() {
		@Override
		public void onPopupCancelled() {
		}
	};

	private Context context;
	/**
	 * Kept after show because setOnCashListener looks up the shortcut buttons in it.
	 */
	private LinearLayout view;
    private BigDecimal defaultAmount;
    private EditText amountInput;

    /**
     * Set in show when the default amount is negative; it selects the read-only branch.
     */
    private boolean isRemboursement = false;

	/**
	 * amt seeds both the input text and the list of shortcut amounts.
	 */
	public PopupPaymentEspece(Context context, BigDecimal amt) {
		this.context = context;
		this.defaultAmount = amt;
	}

	public void setOnCloseListener(ReglementAmountPopup.OnPopupCancelledListener onPopupCancelled) {
		this.onPopupCancelled = onPopupCancelled;
	}

	public void setOnValidateListener(ReglementAmountPopup.OnPopupValidatedListener onPopupValidated) {
		this.onPopupValidated = onPopupValidated;
	}

	public void show(ViewGroup parent) {
		view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.popup_payment_espece, parent, false);

		// Not cancellable by back or an outside touch, so the dialog closes only through the
		// cross, a valid amount or a shortcut.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		final AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setView(view, 0, 0, 0, 0);
		
		View cross = view.findViewById(R.id.cross);

        amountInput = (EditText) view.findViewById(R.id.popup_amt);

        final Button validate = (Button)view.findViewById(R.id.validate);

		if(defaultAmount != null) {
			amountInput.setText(defaultAmount.toPlainString());
		}
		
		// A negative amount marks a refund: for -5.00 the field becomes unfocusable and the edit
		// pen is hidden.
		if(defaultAmount.doubleValue() < 0) {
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
            // The first tap clears the pre-filled amount and then removes its own listener, so
            // later taps keep what was typed.
            amountInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    amountInput.setText("");
                    amountInput.setOnClickListener(null);
                }
            });
			amountInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
				}

				@Override
				public void onTextChanged(CharSequence s, int i, int i2, int i3) {
					// Any edit resets the validate button's label to the val string.
					validate.setText(CommonsCore.getResourceString(R.string.val));
				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
			amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// The keyboard's Done action validates like the button; on invalid input false
					// is returned and the dialog stays open.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						return validateAmount(alertDialog, amountInput);
					}
					return false;
				}
			});
            setOnCashListener(alertDialog);
		} else {
            amountInput.setFocusable(false);
            view.findViewById(R.id.pen_edit).setVisibility(View.GONE);
        }
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAmount(alertDialog, amountInput);
            }
        });

		alertDialog.show();
	}

	/**
	 * Parses the text as a BigDecimal rounded to amountScale, so "7.005" gives 7.01. Text that
	 * does not parse, such as an empty field or "1,5", is logged and returns false with the dialog
	 * left open. On success the keyboard is hidden, the listener receives the amount and only then
	 * is the dialog dismissed.
	 */
	private boolean validateAmount(AlertDialog alertDialog, EditText amountInput) {
		BigDecimal amt;

		String amtTxt = amountInput.getText().toString();
		try {
			amt = new BigDecimal(amtTxt).setScale(amountScale, BigDecimal.ROUND_HALF_UP);
			LMBLog.d("ReglementAmountPopup", "Keyed big decimal value : " + amtTxt + " ; scaled to " + amt.toPlainString());
		} catch (NumberFormatException nfe) {
			LMBLog.w("ReglementAmountPopup", "Tried to keyed invalid big decimal value : " + amtTxt);
			// TODO : peut-être afficher un message à l'utilisateur, signifiant que la saisie n'est pas valide ?
			return false;
		}

		KeyboardUtils.hideKeyboard(context, amountInput);
		onPopupValidated.onPopupValidated(amt);
		alertDialog.dismiss();
        return true;
    }

    /**
     * Entry 0 of the returned list is skipped; entries 1 to 4 go to b1 to b4 in order, each shown
     * only if the list is long enough, and text_container appears from the second entry on. For
     * example, a list of three amounts shows b1 and b2. A shortcut passes its amount to the
     * validated listener and dismisses the dialog without hiding the keyboard.
     */
    private void setOnCashListener(final AlertDialog alertDialog){

        final TextView b1 = (TextView)view.findViewById(R.id.b1);
        final TextView b2 = (TextView)view.findViewById(R.id.b2);
        final TextView b3 = (TextView)view.findViewById(R.id.b3);
        final TextView b4 = (TextView)view.findViewById(R.id.b4);

		final ArrayList<Pair<TextView, BigDecimal>> billets = new ArrayList<>();
		List<BigDecimal> payments = Maths.getUsefullPaymentAmountsFor(defaultAmount);

        if(payments.size() >= 2){
            billets.add(new Pair<TextView, BigDecimal>(b1, payments.get(1)));
            b1.setText(payments.get(1).toPlainString()+ CommonsCore.getResourceString(R.string.devise));
            b1.setVisibility(View.VISIBLE);
            view.findViewById(R.id.text_container).setVisibility(View.VISIBLE);
        }
        if(payments.size() >= 3) {
            billets.add(new Pair<TextView, BigDecimal>(b2, payments.get(2)));
            b2.setText(payments.get(2).toPlainString()+ CommonsCore.getResourceString(R.string.devise));
            b2.setVisibility(View.VISIBLE);
        }
        if(payments.size() >= 4) {
            billets.add(new Pair<TextView, BigDecimal>(b3, payments.get(3)));
            b3.setText(payments.get(3).toPlainString()+ CommonsCore.getResourceString(R.string.devise));
            b3.setVisibility(View.VISIBLE);
        }
        if(payments.size() >= 5) {
            billets.add(new Pair<TextView, BigDecimal>(b4, payments.get(4)));
            b4.setText(payments.get(4).toPlainString() + CommonsCore.getResourceString(R.string.devise));
            b4.setVisibility(View.VISIBLE);
        }

        for(int i = 0; i < billets.size(); i++){
            // Copied to a final local so each click listener keeps its own index.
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

}
