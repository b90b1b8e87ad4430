/*
 * Shows a dialog that lists Selectable items as radio buttons. It reports the chosen item through
 * the validate listener, or a close through the cancel listener. Items come from the constructor
 * or addSelectableItem and are read once, when show() builds the dialog. Each radio's position in
 * the group matches its item's index in selectables, which is how the validate handler maps the
 * checked radio back to an item. A text in the dialog can also open the system Bluetooth settings
 * screen.
 */
package fr.zalritia.rovercash.smartphone.ui.popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PhonePairingRadioPopup {

    private Context context;

    /**
     * Empty by default; the list constructor replaces it with the caller's own list object, so
     * addSelectableItem then adds to that same list.
     */
    private List<Selectable> selectables = new ArrayList<>(0);

    /**
     * No-op defaults let show() run without any listener set; the setters replace them, and the
     * click handlers read the field at click time.
     */
    private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
        @Override
        public void onChoiceDone(Selectable selected) {
        }
    };

    private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
        @Override
        public void onPopupCancelled() {

        }
    };

    private String pairDevice;
    private String popupTitle;

    public PhonePairingRadioPopup(Context context) {
        this.context = context;
    }

    /**
     * A null or blank title or link text leaves the layout's own text in place.
     */
    public PhonePairingRadioPopup(Context context, String popupTitle, String pairDevice) {
        this.context = context;
        this.pairDevice = pairDevice;
        this.popupTitle = popupTitle;
    }

    public PhonePairingRadioPopup(Context context, List<Selectable> selectables) {
        this.context = context;
        this.selectables = selectables;
    }

    public void setOnCloseListener(OnPopupCancelledListener l) {
        onPopupCancelled = l;
    }

    public void setOnValidateListener(OnPopupValidatedListener l) {
        onPopupValidated = l;
    }

    public void addSelectableItem(Selectable selectable) {
        selectables.add(selectable);
    }

    /**
     * Builds a new view and dialog on each call; items added after this call do not appear in a
     * dialog already shown.
     */
    public void show() {
        LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.p_radio_pairing_popup, null, false);

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(view, 0, 0, 0, 0);

        View cross  = view.findViewById(R.id.cross);
        final TextView pairNewDevice = view.findViewById(R.id.pair_new_device);
        final TextView title = view.findViewById(R.id.title);
        View validate = view.findViewById(R.id.validate);

        if (StringUtils.isNotBlank(pairDevice)) {
            pairNewDevice.setText(pairDevice);
        }
        if (StringUtils.isNotBlank(popupTitle)) {
            title.setText(popupTitle);
        }

        final RadioGroup container = view.findViewById(R.id.device_container);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPopupCancelled.onPopupCancelled();
                alertDialog.dismiss();
            }
        });

        // Radios are added in list order and nothing else goes into the group, so child index
        // equals list index. RadioGroup gives each added radio without an id a generated one,
        // which getCheckedRadioButtonId relies on.
        for (Selectable selectable: selectables) {
            container.addView(addSelectableLine(context, selectable));
        }

        // Clearing before the change listener is attached keeps this step from revealing the
        // validate button.
        container.clearCheck();

        container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Validate becomes visible on the first check and is never hidden again by this
                // code.
                validate.setVisibility(View.VISIBLE);
            }
        });

        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int radioButtonID = container.getCheckedRadioButtonId();
                View radioButton = container.findViewById(radioButtonID);
                // With nothing checked the id is -1, the lookup finds no view and idx is -1, so
                // the click does nothing and the dialog stays open.
                int idx = container.indexOfChild(radioButton);
                if (idx != -1) {
                    onPopupValidated.onChoiceDone(selectables.get(idx));
                    alertDialog.dismiss();
                }
            }
        });

        pairNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Targets the platform Settings app's Bluetooth screen directly by package and
                // class name.
                ComponentName cn = new ComponentName("com.android.settings",
                        "com.android.settings.bluetooth.BluetoothSettings");
                intent.setComponent(cn);
                try
                {
                    // Only starts the screen and dismisses when the context is an Activity; with
                    // any other context the tap has no effect.
                    if(context instanceof Activity) {
                        context.startActivity(intent);
                        alertDialog.dismiss();
                    }
                }
                catch(ActivityNotFoundException e)
                {
                    // If no such screen exists, the error is logged and the dialog stays open.
                    LMBLog.exception("ActivityNotFoundException", e.getMessage(), e);
                }

            }
        });

        // Back presses and outside taps cannot close it; only the cross, a successful validate or
        // the Bluetooth link do.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Builds one unchecked radio with the item's label, text size 13, the app colour and selector
     * drawable; the caller adds it to the group.
     */
    private RadioButton addSelectableLine(Context context, Selectable selectable) {

        RadioButton radio = new RadioButton(context);

        LinearLayout.LayoutParams radioParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radio.setLayoutParams(radioParams);
        radio.setText(selectable.getLabel());
        radio.setTextSize(13);
        radio.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
        radio.setButtonDrawable(R.drawable.btn_radio_selector);

        radio.setChecked(false);

        return radio;
    }
    public interface OnPopupValidatedListener {
        void onChoiceDone(Selectable selected);
    }

    public interface OnPopupCancelledListener {
        void onPopupCancelled();
    }
}
