/*
 * Shows a dialog that cannot be cancelled, holding a spinner over a fixed set of items, and
 * reports validation or closing to listeners; the caller reads the choice through getSelectedItem.
 * Both constructors reduce the items to an Object array, which show() hands with the prompt to
 * LMBSpinnerAdapterNicer. The spinner and validate button exist only after show(), so
 * getSelectedItem and the button visibility methods must follow it.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import fr.zalritia.core.ui.LMBSpinnerAdapterNicer;
import fr.zalritia.datas.model.LMBMetaModel;
import fr.zalritia.rovercash.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SpinnerPopup {

    /**
     * No-op defaults, so the button handlers need no null checks when no listener is set.
     */
    private OnSpinnerPopupValidatedListener onValidateListener = new OnSpinnerPopupValidatedListener() {
        public void onValidated(){};
    };
    private OnSpinnerPopupCloseListener onCloseListener = new OnSpinnerPopupCloseListener() {
        public void onClose(){};
    };

    private Spinner spinner;
    private Context context;
    private Object[] tab;
    private Button validate;
    private TextView text;
    private String buttonText = "";


    private String prompt;

    public SpinnerPopup(Context context, List<? extends LMBMetaModel> liste, String prompt){
        this.context = context;
        this.prompt = prompt;

        // The list is copied element by element into a new array, so later changes to the list do
        // not reach the spinner.
        tab = new Object[liste.size()];
        for (int i = 0 ; i < liste.size() ; i++)
            tab[i] = liste.get(i);

    }

    public SpinnerPopup(Context context, Object[] liste, String prompt){
        this.context = context;
        // Unlike the list constructor, this one keeps the caller's array itself.
        this.tab = liste;
        this.prompt = prompt;
    }

    public void setOnCloseListener(OnSpinnerPopupCloseListener l){
        this.onCloseListener = l;
    }
    public void setOnValidateListener(OnSpinnerPopupValidatedListener l){
        this.onValidateListener = l;
    }
    public void hideValidationButton(){
        validate.setVisibility(View.INVISIBLE);
    }
    public void showValidationButton(){
        validate.setVisibility(View.VISIBLE);
    }

    @SuppressLint("InflateParams")
    public void show() {

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.popup_generic_spinner,null, false);

        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setView(view, 0,0,0,0);

        View cross = view.findViewById(R.id.cross);
        validate = (Button) view.findViewById(R.id.button);
        spinner = (Spinner)view.findViewById(R.id.spinner);
        spinner.setAdapter(new LMBSpinnerAdapterNicer(prompt, tab));

        // With a blank buttonText the layout's own label stays.
        if(StringUtils.isNotBlank(buttonText))
            validate.setText(buttonText);

        cross.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                onCloseListener.onClose();
                alertDialog.dismiss();
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The listener runs before dismiss, so it can still call getSelectedItem on the
                // spinner.
                onValidateListener.onValidated();
                alertDialog.dismiss();
            }
        });

        // Only the cross or the validate button close the dialog; the back key and outside touches
        // are ignored.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    public interface OnSpinnerPopupValidatedListener {
        void onValidated();
    }

    public interface OnSpinnerPopupCloseListener {
        void onClose();
    }

    public Object getSelectedItem() {
        // Valid only after show(), which creates the spinner; returns its current selection as
        // supplied by the adapter.
        return spinner.getSelectedItem();
    }
}
