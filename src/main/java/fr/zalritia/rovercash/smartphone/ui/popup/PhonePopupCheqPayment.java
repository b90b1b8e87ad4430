/*
 * Shows a dialog for entering a cheque payment: amount, number, bank, porter and a due date picked
 * from a date dialog. On validation it builds an LMBCheq whose extras hold only the non-blank
 * fields, adds it to the current document's payments and refreshes the activity's payment
 * fragment; cancelling refreshes the fragment too. The input fields are assigned in show() and
 * read later by the listeners, so show() must run before any validation. The amount check uses a
 * fixed scale of 2 rather than the display scale.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.display.LMBDateFormatters;
import fr.zalritia.core.holder.CurrentDocumentHolder;
import fr.zalritia.core.model.payment.LMBCheq;
import fr.zalritia.core.ui.utils.KeyboardUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class PhonePopupCheqPayment {

    private MainPhoneFragmentActivity activity;
    private BigDecimal defaultAmount;
    private LinearLayout view;
    private EditText amtInput;
    private EditText numCheq;
    private EditText bank;
    private EditText porter;
    private TextView dateE;

    /**
     * Fixed rounding scale, used only when checking the keyed amount.
     */
    private int amountScale = 2;

    /**
     * Static, so every instance shares it; it formats picked dates for display.
     */
    private static SimpleDateFormat formatter = LMBDateFormatters.getDateFormatter();


    private final View.OnClickListener datePickerOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // The picker always opens on today, not on the date already shown in the field.
            Calendar c = Calendar.getInstance();
            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);

            new DatePickerDialog(activity, datePickerListener, year, month, day).show();
        }
    };

    private final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
            // Pads day and month to two digits. The picker's month is zero-based, so picking 5
            // March gives day "05" and month "03".
            String day = (selectedDay < 10) ? "0" + selectedDay : selectedDay + "";
            String month = (selectedMonth + 1 < 10) ? "0" + String.valueOf((selectedMonth + 1)) : selectedMonth + 1 + "";
            String year = selectedYear + "";

            String date = LMBDateDisplay.toDisplayableDateString(day, month, year, formatter);

            dateE.setText(date);


        }
    };

    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onPopupValidated(BigDecimal amount) {

            // The cheque keeps the amount as typed, not the scaled value
            String amtTxt = amtInput.getText().toString();
            // Parsed without rounding; validateAmount has already confirmed that this text parses.
            BigDecimal amt = new BigDecimal(amtTxt);

            final String cheqNb = numCheq.getText().toString();
            final String cheqBank = bank.getText().toString();
            final String cheqPorter = porter.getText().toString();
            final String cheqDateE = dateE.getText().toString();

            String cheqDatetime = "";
            // Reads the shown date back with the request formatter and formats it again with that
            // same formatter.
            try {
                //On convertit la date en StringDatetime
                Date tmp = LMBDateFormatters.getFormatterForRequest().parse(cheqDateE);
                cheqDatetime = LMBDateFormatters.getFormatterForRequest().format(tmp);
            } catch (ParseException e) {
            }

            // If the shown text does not parse, cheqDatetime stays empty and date_echeance is left
            // out of the extras.
            final String cheqDateTimeFinal = cheqDatetime;

            // The extras map is filled in an instance initialiser, which puts a key only when its
            // field is not blank.
            LMBCheq cheq = new LMBCheq(amt, new HashMap<String, Object>() {
                {
                    if (StringUtils.isNotBlank(cheqNb)) {
                        put("num_cheque", cheqNb);
                    }
                    if (StringUtils.isNotBlank(cheqBank)) {
                        put("banque", cheqBank);
                    }
                    if (StringUtils.isNotBlank(cheqPorter)) {
                        put("porteur", cheqPorter);
                    }
                    if (StringUtils.isNotBlank(cheqDateTimeFinal)) {
                        put("date_echeance", cheqDateTimeFinal);
                    }
                }
            });

            CurrentDocumentHolder.getInstance().getCurrentDocument().getPayments().addPayMeth(cheq);
            //On met à jour la liste de règlements
            activity.refreshFragmentPaiement(Boolean.TRUE);
        }
    };

    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {
            // Cancelling still refreshes the payment fragment, using the no-argument refresh
            // instead of the flagged one the validated path uses.
            activity.refreshFragmentPaiement();
        }
    };

    public PhonePopupCheqPayment(MainPhoneFragmentActivity activity, BigDecimal amt) {
        this.activity = activity;
        defaultAmount = amt;

    }

    /**
     * parent only supplies layout parameters for the inflated view; the view is not attached to
     * it, because the dialog holds it.
     */
    public void show(ViewGroup parent) {
        view = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.p_popup_pay_cheq, parent, false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setView(view, 0, 0, 0, 0);

        View cross = view.findViewById(R.id.cross);
        TextView validate = (TextView) view.findViewById(R.id.validate);


        amtInput = view.findViewById(R.id.popup_cheq_amt);
        numCheq = view.findViewById(R.id.popup_cheq_nb);
        bank = view.findViewById(R.id.popup_cheq_bank);
        porter = view.findViewById(R.id.popup_cheq_porteur);
        dateE = view.findViewById(R.id.popup_cheq_date);

        amtInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap clears the prefilled amount, then the handler removes itself.
                amtInput.setText("");
                amtInput.setOnClickListener(null);
            }
        });

        dateE.setOnClickListener(datePickerOnClick);
        // Prefills the due date with today in display format.
        Date date = Calendar.getInstance().getTime();
        String today = LMBDateDisplay.getDisplayableDate(date);
        dateE.setText(today);

        if (defaultAmount != null) {
            amtInput.setText(defaultAmount.toPlainString());
        }

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard for the whole dialog view, whichever field had focus.
                KeyboardUtils.hideKeyboard(activity, view);
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });
        // Only this button validates here; no keyboard Done action is wired.
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAmount(alertDialog, amtInput);
            }
        });

        alertDialog.show();
    }

    private boolean validateAmount(AlertDialog alertDialog, EditText amountInput) {
        String amtTxt = amountInput.getText().toString();
        BigDecimal amt;
        try {
            // Rounds half up to 2 places, so "12.345" gives 12.35 for the listener while the
            // cheque itself takes the raw text. Empty or non-numeric text throws, which shows a
            // toast, logs and returns false with the dialog still open.
            amt = new BigDecimal(amtTxt).setScale(amountScale, BigDecimal.ROUND_HALF_UP);
            LMBLog.d("ReglementAmountPopup", "Keyed big decimal value : " + amtTxt + " ; scaled to " + amt.toPlainString());
        } catch (NumberFormatException nfE) {
            Toast.makeText(activity, CommonsCore.getResourceString(R.string.invalid_amt), Toast.LENGTH_SHORT).show();
            LMBLog.w("ReglementAmountPopup", "Tried to keyed invalid big decimal value : " + amtTxt);
            return false;
        }
        // Hides the keyboard before the listener adds the cheque and the dialog closes.
        KeyboardUtils.hideKeyboard(activity, amountInput);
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
