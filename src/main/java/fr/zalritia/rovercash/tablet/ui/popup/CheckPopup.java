/*
 * Shows a modal dialog that lists Checkable items as checkboxes and reports which ones the user
 * ticked. Items are collected with addCheckableItem before show, which inflates the layout, builds
 * one CheckBox per item in list order and wires the close cross and the validate button.
 * Validation walks the checkboxes by index and maps each checked box back to the item at the same
 * index, so the list and the boxes must stay aligned. Listeners default to no-op implementations,
 * so callers only need to set the ones they use.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.ui.Checkable;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CheckPopup {


    /**
     * Default no-op listener, so show can call it without a null check when the caller never sets
     * one.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onChoiceDone(List<Checkable> validatedItems) {

        }
    };
    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {

        }
    };

    private Context context;
    private String message = "";
    private String buttonText = "";
    /**
     * Order matters: item i becomes the checkbox at child index i of the container, and validation
     * relies on that pairing, so the list must not change between show and validation.
     */
    private List<Checkable> checkables;



    public CheckPopup(Context context, String message) {

        this.checkables = new ArrayList<>(0);
        this.context = context;
        this.message = message;
    }

    public CheckPopup(Context context, String message, String buttonText) {
        this.checkables = new ArrayList<>(0);
        this.context = context;
        this.message = message;
        this.buttonText = buttonText;
    }


    public void setOnCloseListener(OnPopupCancelledListener onPopupCancelled) {
        this.onPopupCancelled = onPopupCancelled;
    }

    public void setOnValidateListener(OnPopupValidatedListener onPopupValidated) {
        this.onPopupValidated = onPopupValidated;
    }

    public void addCheckableItem(Checkable checkable){
        checkables.add(checkable);
    }

    public void removeCheckableItem(Checkable checkable){
        checkables.remove(checkable);
    }

    @SuppressLint("InflateParams")
    public void show() {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout view = (LinearLayout) li.inflate(R.layout.popup_check_items, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        //Ajout des différents boutons


        View cross = view.findViewById(R.id.cross);
        TextView message = (TextView) view.findViewById(R.id.message);
        Button validate = (Button) view.findViewById(R.id.button);
        final LinearLayout container = (LinearLayout) view.findViewById(R.id.checkable_container);

        // A blank message or button text is skipped, leaving whatever the layout already shows.
        if (StringUtils.isNotBlank(this.message)) {
            message.setText(this.message);
        }
        if (StringUtils.isNotBlank(buttonText)) {
            validate.setText(buttonText);
        }

        // The cross fires the cancel listener before dismissing; with setCancelable(false) below,
        // the cross and the validate button are the only ways to close the dialog, and each one
        // notifies a listener.
        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });

        for (Checkable c : checkables){
            container.addView(getCheckableAsCheckbox(context, c));
        }
        container.requestLayout();
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects checked items by index: with items A, B, C and only the second box
                // ticked, the list passed on is [B]; an empty list is passed when nothing is
                // ticked.
                List<Checkable> checkedCheckable = new ArrayList<>(0);
                for (int i = 0; i < container.getChildCount(); i++){
                    CheckBox checkbox = (CheckBox) container.getChildAt(i);
                    if (checkbox.isChecked()){
                        checkedCheckable.add(checkables.get(i));
                    }
                }
                onPopupValidated.onChoiceDone(checkedCheckable);
                alertDialog.dismiss();
            }
        });

        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

    }

    /**
     * Builds a wrap-content checkbox with the item's label, size 16 black text, the app's check
     * drawable and an initial state taken from isCheckedByDefault.
     */
    private static CheckBox getCheckableAsCheckbox(Context context, Checkable checkable){
        CheckBox res = new CheckBox(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        res.setLayoutParams(params);
        res.setText(checkable.getLabel());
        res.setTextSize(16);
        res.setTextColor(Color.BLACK);
        res.setButtonDrawable(R.drawable.btn_check_selector);
        res.setChecked(checkable.isCheckedByDefault());

        return res;
    }

    public interface OnPopupValidatedListener{
        void onChoiceDone(List<Checkable> validatedItems);
    }

    public interface OnPopupCancelledListener{
        void onPopupCancelled();
    }

}
