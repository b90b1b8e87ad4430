/*
 * Builds and shows a fresh AlertDialog from an inflated layout each time show is called. The title
 * is filled from a string resource. The button's listener dismisses the dialog through the
 * alertDialog field.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.MainPhoneFragmentActivity;

/**
 * Tells the seller that the sale is finished, once FragmentRecu has validated the document.
 * Its button closes the dialog; the activity is already back on the sale page.
 */
public class PhoneFinishVentePopup {

    private MainPhoneFragmentActivity activity;
    /**
     * Kept as a field so the button's listener, created inside show, can dismiss it.
     */
    private AlertDialog alertDialog;

    public PhoneFinishVentePopup(MainPhoneFragmentActivity activity) {
        this.activity = activity;
    }

    public void show() {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the dialog supplies the parent when setView attaches
        // it.
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.p_finish_vente_popup, null, false);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialog = alertDialogBuilder.create();
        // Zero spacing lets the custom layout reach the dialog's edges.
        alertDialog.setView(view, 0, 0, 0, 0);

        ((TextView) view.findViewById(R.id.p_title)).setText(CommonsCore.getResourceString(R.string.ticket_statut_termine));
        view.findViewById(R.id.p_validate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Each call builds a new dialog, so calling show twice stacks two dialogs.
        alertDialog.show();
    }
}
