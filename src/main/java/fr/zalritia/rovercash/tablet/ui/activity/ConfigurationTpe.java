/*
 * Lists the payment terminals saved in RoverCashConfig.TPV on a settings screen and lets the user
 * pick the active one, view its technical details, delete it, or add one from the paired Bluetooth
 * devices. Every change goes through RoverCashConfig.TPV and then calls
 * requestConfigurationUpdate, which rebuilds all rows from the saved config. The container and
 * activeTpvExtra fields are shared across those rebuilds. Adding a terminal chains popups through
 * callbacks: pick a paired device, reject a MAC already saved, pick Ingenico or Sylavex, then ask
 * for a terminal number or a login and password. That last prompt appears only for the first
 * device of its type. The nested TPVRadioPopup is the device chooser: a radio list dialog with a
 * shortcut to the system Bluetooth settings.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.PaymentDeviceType;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoUtils;
import fr.zalritia.core.tp.sylavex.SylavexDevice;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.display.DisplayUtils;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.InputPopup;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpTerminalInit;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class ConfigurationTpe extends LMBTabletActivity {

    /**
     * Holds one inflated row per saved device; it is set in getContentLayout before the first
     * rebuild, and every rebuild empties and refills it.
     */
    private LinearLayout container;
    /**
     * State label of the row whose device is active; setActiveTpv hides and clears it before
     * pointing it at the newly chosen row.
     */
    private TextView activeTpvExtra;

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup parent){
        LinearLayout mainLayout = (LinearLayout) inflater.inflate(R.layout.configuration_tpe, parent, false);
        container = (LinearLayout) mainLayout.findViewById(R.id.liste_tpe);
        Button addTpv = (Button) mainLayout.findViewById(R.id.config_add_tpe);
        // Must come after container is looked up, because requestConfigurationUpdate clears and
        // fills container and would fail on a null field.
        requestConfigurationUpdate();
        addTpv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewTPV();
            }
        });
        return mainLayout;
    }

    private void requestConfigurationUpdate() {
        // Clearing first keeps each rebuild from stacking a second copy of every row.
        container.removeAllViews();
        final List<PaymentDevice> devices = RoverCashConfig.TPV.getPaymentDevices();
        if (!devices.isEmpty()){
            for (PaymentDevice device : devices){
                // Auto-activation is requested only when exactly one device is saved, so a lone
                // inactive terminal becomes active without a tap. Because setActiveTpv rebuilds
                // the list, that nested rebuild replaces the row just added; with one device the
                // outer loop has nothing left to add.
                addTpvItemToList(container, device, (devices.size() == 1));
            }
        }
    }

    private void addTpvItemToList(LinearLayout container, final PaymentDevice device, boolean setActive) {
        final LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.object_config_tpe_line, container, false);
        ImageView star = (ImageView) item.findViewById(R.id.tpe_star);
        TextView label = (TextView) item.findViewById(R.id.configuration_tpv_item_label);
        TextView tpeType = (TextView) item.findViewById(R.id.tpe_type);
        final TextView tpeState = (TextView) item.findViewById(R.id.tpe_state);
        View refresh = item.findViewById(R.id.refresh_tpe);
        View info = item.findViewById(R.id.info_tpe);
        View remove = item.findViewById(R.id.remove_tpe);

        // An active row gets the full star, shows the init text and makes refresh open the init
        // screen; any other row has refresh disabled and dimmed to 45% opacity.
        if (device.isActif()){
            activeTpvExtra = tpeState;
            star.setImageResource(R.drawable.favorite_full_dark);
            tpeState.setVisibility(View.VISIBLE);
            tpeState.setText(CommonsCore.getResourceString(R.string.init));
            refresh.setOnClickListener(initDeviceListener);
        } else {
            refresh.setOnClickListener(null);
            refresh.setAlpha(0.45f);
        }

        // Runs after the active-state branch, so a device with no paired Bluetooth device of the
        // same name shows the cannot-connect text even when it is the active one.
        if (BluetoothUtils.getPairedDeviceByName(device.getDeviceName()) == null) {
            tpeState.setVisibility(View.VISIBLE);
            tpeState.setText(CommonsCore.getResourceString(R.string.tpv_cannot_connect_lt));
        }

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayInfos(device);
            }
        });
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTpv(device);
            }
        });
        label.setText(device.getDeviceName());
        // The type label comes from the "device_type" key of the device's JSON form; on a
        // JSONException the exception is only printed and the label keeps its layout text.
        try {
            tpeType.setText(device.toJSONObject().getString("device_type"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The star is a toggle, read fresh from device.isActif() at click time: inactive means
        // make it active, active means unselect it.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!device.isActif()) {
                    setActiveTpv(device, tpeState, (ImageView) v);
                } else {
                    unselectActiveTpv((ImageView) v);
                }
            }
        });
        container.addView(item);
        // Runs after addView, and only when the caller asks and the device is not already active.
        if (setActive && !device.isActif()){
            setActiveTpv(device, tpeState, star);
        }
    }

    /**
     * Releases the currently active device before clearing the selection, but only for Ingenico
     * devices; other types are unselected without a release call. The rebuild then redraws every
     * star.
     */
    private void unselectActiveTpv(ImageView star) {
        PaymentDevice oldDevice = RoverCashConfig.TPV.getActivePaymentDevice();
        if (oldDevice != null) {
            switch (oldDevice.getPaymentDeviceType()) {
                case INGENICO:
                    IngenicoDevice ingenicoDevice = (IngenicoDevice) oldDevice;
                    ingenicoDevice.release();
                    break;
                default:
                    break;
            }
        }
        star.setImageResource(R.drawable.favori_dark);
        RoverCashConfig.TPV.unselectPaymentDevice();
        requestConfigurationUpdate();
    }

    /**
     * Joins the technical info lines with a newline after each one, so ["a", "b"] becomes
     * "a\nb\n", and shows the result in a message popup.
     */
    private void displayInfos(PaymentDevice device){
        StringBuilder builder = new StringBuilder("");
        for (String item : device.getTechnicalInfos()){
            builder.append(item).append('\n');
        }
        MessagePopup popup = new MessagePopup(ConfigurationTpe.this, builder.toString());
        popup.show();
    }

    /**
     * Attached only to the refresh button of the active device's row, so the init screen always
     * starts for whichever terminal is active.
     */
    private final View.OnClickListener initDeviceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ConfigurationTpe.this, PopUpTerminalInit.class);
            startActivity(intent);
        }
    };

    /**
     * Clears the previous active row's state label before remembering the new one, so at most one
     * row shows that label until the rebuild redraws all rows from the saved config.
     */
    private void setActiveTpv(final PaymentDevice device, TextView extra, ImageView star){
        if (activeTpvExtra != null) {
            activeTpvExtra.setVisibility(View.GONE);
            activeTpvExtra.setText("");
        }
        activeTpvExtra = extra;
        RoverCashConfig.TPV.setActivePaymentDevice(device);
        star.setImageResource(R.drawable.favorite_full_dark);
        requestConfigurationUpdate();
    }

    /**
     * Asks for confirmation first. An active device is unselected before it is removed, so the
     * config is never left with an active device that is no longer in the list.
     */
    private void removeTpv(final PaymentDevice device){
        YesNoPopup popup = new YesNoPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.delete_tpv_sure));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes){
                    if (device.isActif()) {
                        RoverCashConfig.TPV.unselectPaymentDevice();
                    }
                    RoverCashConfig.TPV.removePaymentDevice(device);
                    requestConfigurationUpdate();
                }
            }
        });
        popup.show();
    }

    /**
     * Opens the chooser of paired Bluetooth devices, then hands the choice to tpvSelected.
     */
    private void addNewTPV() {
        final TPVRadioPopup popup = new TPVRadioPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.choose_tpv));

        // Makes sure paired_device.txt exists in the app's private files directory; if creation
        // fails it is only logged and the chooser still opens.
        String logPath = getFilesDir().getAbsolutePath();
        File logFile = new File(logPath + "/paired_device.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }

        // The same set fills the chooser and is passed to tpvSelected, which matches the chosen
        // item back to a device by its address hash.
        final Set<BluetoothDevice> avaiableDevices = BluetoothUtils.getPairedDevices();

        for (BluetoothDevice device : avaiableDevices){
            popup.addSelectableItem(tpvToSelectableItem(device));
        }
        popup.setOnValidateListener(new TPVRadioPopup.OnPopupValidatedListener() {

            @Override
            public void onChoiceDone(Selectable item) {
                tpvSelected(avaiableDevices, item);
            }
        });
        popup.show();
    }

    /**
     * Warns that the chosen terminal is already saved; answering yes reopens the chooser,
     * answering no ends the add flow.
     */
    private void tpvAlreadyUsed() {
        YesNoPopup popup = new YesNoPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.tpv_already_added));
        popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    addNewTPV();
                }
            }
        });
        popup.show();
    }

    /**
     * Finds the Bluetooth device whose address hashCode equals the item id, the id made in
     * tpvToSelectableItem. If two addresses share a hash, the last one in iteration order wins; if
     * none matches, nothing happens.
     */
    private void tpvSelected(Set<BluetoothDevice> devices, Selectable item) {
        BluetoothDevice selectedDevice = null;
        for (BluetoothDevice device : devices){
            if (device.getAddress().hashCode() == item.getId()){
                selectedDevice = device;
            }
        }
        if (selectedDevice != null){
            // Rejects a device whose MAC address is already saved; StringUtils.equals also treats
            // two null addresses as equal.
            List<PaymentDevice> addedDevices = RoverCashConfig.TPV.getPaymentDevices();
            for (PaymentDevice device : addedDevices){
                if (StringUtils.equals(device.getMacAddress(), selectedDevice.getAddress())) {
                    tpvAlreadyUsed();
                    return;
                }
            }
            askTpvType(selectedDevice);
        }
    }

    /**
     * Offers exactly two fixed choices: id 0 is Ingenico and id 1 is Sylavex. Any other id leaves
     * type null and the flow stops without adding anything.
     */
    private void askTpvType(final BluetoothDevice selectedDevice){
        RadioPopup popup = new RadioPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.tpv_type_chooser));
        popup.addSelectableItem(new Selectable() {
            @Override
            public long getId() {
                return 0;
            }

            @Override
            public String getLabel() {
                return CommonsCore.getResourceString(R.string.ingenico);
            }
        });
        popup.addSelectableItem(new Selectable() {
            @Override
            public long getId() {
                return 1;
            }

            @Override
            public String getLabel() {
                return CommonsCore.getResourceString(R.string.sylavex);
            }
        });
        popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                PaymentDeviceType type = null;
                if (item.getId() == 0){
                    type = PaymentDeviceType.INGENICO;
                } else if (item.getId() == 1){
                    type = PaymentDeviceType.SYLAVEX;
                }

                if (type != null){
                    manageSelectedTpvType(selectedDevice, type);
                }
            }
        });
        popup.show();
    }

    /**
     * Wraps the Bluetooth device's address and name in the matching device class, then either
     * starts that type's first-time prompts or saves it at once.
     */
    private void manageSelectedTpvType(BluetoothDevice selectedDevice, PaymentDeviceType type) {
        PaymentDevice device = null;
        if (type == PaymentDeviceType.INGENICO){
            device = new IngenicoDevice(selectedDevice.getAddress(), selectedDevice.getName(), false);
        } else if (type == PaymentDeviceType.SYLAVEX){
            device = new SylavexDevice(selectedDevice.getAddress(), selectedDevice.getName(), false);
        } else {
            // Callers only pass INGENICO or SYLAVEX, so this branch is reached only by another
            // type. toString() needs type to be non-null.
            LMBLog.wtf("ConfigurationTPV", "Could not retrieve any device class corresponding to " + type.toString());
        }

        // Only the first device of each type prompts: Ingenico asks for a terminal number, Sylavex
        // for login and password. Any later device of either type is added at once, and
        // generateICMPConfig runs for it whatever its type.
        if (device != null){
            if (device instanceof IngenicoDevice && !RoverCashConfig.TPV.alreadyContainsOneDeviceOfType(PaymentDeviceType.INGENICO)) {
                askTpvNumber(device);
            } else if (device instanceof SylavexDevice && !RoverCashConfig.TPV.alreadyContainsOneDeviceOfType(PaymentDeviceType.SYLAVEX)){
                askSylavexLogin(device);
            } else {
                RoverCashConfig.TPV.addPaymentDevice(device);
                IngenicoUtils.generateICMPConfig();
                requestConfigurationUpdate();
            }
        }
    }

    /**
     * Stores the login and password as mapping variables before saving the device. Unlike the
     * Ingenico path, generateICMPConfig is not called here.
     */
    private void validateSylavexDevice(PaymentDevice device, String login, String password){
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_USER, login);
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_PWD, password);
        RoverCashConfig.TPV.addPaymentDevice(device);
        requestConfigurationUpdate();
    }

    /**
     * The login is carried through so both values are saved together in validateSylavexDevice.
     */
    private void askSylavexPassword(final PaymentDevice device, final String login) {
        // Second step of the Sylavex prompts; the input is required and wide, and validating it
        // finishes the add.
        InputPopup popup = new InputPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.sylavex_password));
        popup.setForceInput(true);
        popup.setLargeInput(true);
        // Masks the typed text as a password and turns off suggestions.
        popup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                validateSylavexDevice(device, login, input);
            }
        });
        popup.show();
    }

    /**
     * First step of the Sylavex prompts. Nothing is stored yet; the login is only passed on, and
     * is saved only after the password is entered.
     */
    private void askSylavexLogin(final PaymentDevice device) {
        InputPopup popup = new InputPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.sylavex_login));
        popup.setForceInput(true);
        popup.setLargeInput(true);
        popup.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                askSylavexPassword(device, input);
            }
        });
        popup.show();
    }

    /**
     * Shows the typed number between two resource strings for confirmation. Yes saves the number,
     * adds the device, regenerates the ICMP config and rebuilds the list. No, or closing the
     * popup, reopens the number prompt.
     */
    private void askTpvConfirmation(final PaymentDevice device, final String tpvNumber){
        YesNoPopup confirmPopup = new YesNoPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.tpv_input_confirm) + " " + tpvNumber + " " + CommonsCore.getResourceString(R.string.tpv_input_confirm_end));
        confirmPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    new MappingManager().setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, tpvNumber);
                    RoverCashConfig.TPV.addPaymentDevice(device);
                    IngenicoUtils.generateICMPConfig();
                    requestConfigurationUpdate();
                } else {
                    askTpvNumber(device);
                }
            }
        });
        confirmPopup.setOnCloseListener(new YesNoPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                askTpvNumber(device);
            }
        });
        confirmPopup.show();
    }

    /**
     * Asks for the Ingenico terminal number with a numeric keyboard and keeps re-asking until a
     * parseable value is confirmed.
     */
    private void askTpvNumber(final PaymentDevice device) {
        InputPopup popup = new InputPopup(ConfigurationTpe.this, CommonsCore.getResourceString(R.string.tpv_number));
        popup.setForceInput(true);
        popup.setInputType(InputType.TYPE_CLASS_NUMBER);
        popup.setOnValidateListener(new InputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(final String input) {
                try {
                    // Only checks that the input is a valid number
                    Integer.parseInt(input);
                    // The original string is passed on, not the parsed int, so "007" is confirmed
                    // and saved as "007". A value beyond int range, such as "9999999999", throws
                    // and re-prompts.
                    askTpvConfirmation(device, input);
                } catch (NumberFormatException e) {
                    LMBLog.exception("Exception", e.getMessage(), e);
                    RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.invalid_input_number));
                    askTpvNumber(device);
                }
            }
        });
        popup.show();
    }

    /**
     * The id is the hashCode of the MAC address, which is what tpvSelected compares against; the
     * label is the Bluetooth name.
     */
    private Selectable tpvToSelectableItem(final BluetoothDevice device){
        return new Selectable() {
            @Override
            public long getId(){
                return device.getAddress().hashCode();
            }

            @Override
            public String getLabel(){
                return device.getName();
            }
        };
    }

    /**
     * Back navigation from this screen goes to ConfigurationMenu.
     */
    @Override
    protected Class getPreviousClassActivity() {
        return ConfigurationMenu.class;
    }

    /**
     * Builds an AlertDialog from a custom layout with one radio button per Selectable, a close
     * cross, a validate button and a button to the system Bluetooth settings.
     */
    public static class TPVRadioPopup{

        /**
         * Default no-op listeners let show() run even when the caller never sets a listener.
         */
        private OnPopupValidatedListener onPopupValidated = new OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {

            }
        };
        private OnPopupCancelledListener onPopupCancelled = new OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {

            }
        };
        /**
         * Blank message or button text leaves the layout's own text in place, because show() only
         * applies non-blank values.
         */
        private String message = "";
        private String buttonText = "";
        /**
         * Its order must match the order of the radio buttons, since the validate handler maps the
         * checked button's child index straight into this list.
         */
        private List<Selectable> selectables = new ArrayList<>(0);
        private Context context;

        public TPVRadioPopup(Context context, String message) {
            this.context = context;
            this.message = message;
        }

        public TPVRadioPopup(Context context, String message, String buttonText) {
            this.context = context;
            this.message = message;
            this.buttonText = buttonText;
        }

        /**
         * Keeps the caller's list itself, so addSelectableItem and removeSelectableItem change
         * that same list.
         */
        public TPVRadioPopup(Context context, String message, List<Selectable> selectables) {
            this.context = context;
            this.message = message;
            this.selectables = selectables;
        }

        public void setOnCloseListener(OnPopupCancelledListener listener){
            this.onPopupCancelled = listener;
        }

        public void setOnValidateListener(OnPopupValidatedListener listener){
            this.onPopupValidated = listener;
        }

        public void addSelectableItem(Selectable item){
            this.selectables.add(item);
        }

        public void removeSelectableItem(Selectable item){
            this.selectables.remove(item);
        }

        /**
         * Builds and shows a fresh dialog on each call from the current selectables, message and
         * listeners.
         */
        public void show(){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.popup_tpv_radio_selectable, null, false);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setView(layout, 0, 0, 0, 0);
            final View cross = layout.findViewById(R.id.cross);
            final TextView message = (TextView) layout.findViewById(R.id.message);
            View pairNewTpv = layout.findViewById(R.id.bt_setting);
            final Button validate = (Button) layout.findViewById(R.id.button);
            Configuration config = context.getResources().getConfiguration();
            int requestedMessageWidth;
            int screenWidthDp = config.screenWidthDp;
            // The message width is capped by screen width: at 360 dp it is 90% of the screen, 324
            // dp; at 400 dp or more it is a fixed 400 dp, each converted to pixels.
            if (screenWidthDp < 400) {
                requestedMessageWidth = (int) (DisplayUtils.convertDpToPixel(((float) screenWidthDp * 0.9f), context));
            } else {
                requestedMessageWidth = (int) (DisplayUtils.convertDpToPixel((400f), context));
            }
            message.getLayoutParams().width = requestedMessageWidth;
            final RadioGroup container = (RadioGroup) layout.findViewById(R.id.selectable_container);
            if (StringUtils.isNotBlank(this.message)) {
                message.setText(this.message);
            }
            if (StringUtils.isNotBlank(buttonText)) {
                validate.setText(buttonText);
            }
            cross.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onPopupCancelled.onPopupCancelled();
                    alertDialog.dismiss();
                }
            });

            for (Selectable selectable : selectables){
                container.addView(addSelectableLine(context, selectable));
            }
            // Starts with nothing checked; the first check change makes the validate button
            // visible.
            container.clearCheck();
            container.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    validate.setVisibility(View.VISIBLE);
                }
            });
            validate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The checked id is turned into a child index. With nothing checked, the id is
                    // -1, findViewById gives null and indexOfChild returns -1, so no choice is
                    // reported and the dialog stays open.
                    int radioButtonID = container.getCheckedRadioButtonId();
                    View radioButton = container.findViewById(radioButtonID);
                    int idx = container.indexOfChild(radioButton);
                    if (idx != -1) {
                        onPopupValidated.onChoiceDone(selectables.get(idx));
                        alertDialog.dismiss();
                    }
                }
            });

            // Opens the system Bluetooth settings screen through an explicit component so a new
            // terminal can be paired. It only starts the screen and closes the dialog when the
            // context is an Activity; if that screen does not exist, the failure is logged and the
            // dialog stays open.
            pairNewTpv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    ComponentName cn = new ComponentName("com.android.settings","com.android.settings.bluetooth.BluetoothSettings");
                    intent.setComponent(cn);

                    try {
                        if (context instanceof Activity)
                        {
                            context.startActivity(intent);
                            alertDialog.dismiss();
                        }
                    } catch (ActivityNotFoundException ex) {
                        LMBLog.exception("ActivityNotFoundException", ex.getMessage(), ex);
                    }
                }
            });

            // Back and outside taps cannot close the dialog; only the cross, a valid choice or the
            // settings shortcut close it.
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }

        /**
         * Makes one unchecked radio button with the item's label at 16 and the app's radio
         * drawable and text color.
         */
        private RadioButton addSelectableLine(final Context context, final Selectable selectable){
            RadioButton radio = new RadioButton(context);
            LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            radio.setLayoutParams(radioParams);
            radio.setText(selectable.getLabel());
            radio.setTextSize(16.0f);
            radio.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
            radio.setButtonDrawable(R.drawable.btn_radio_selector);
            radio.setChecked(false);
            return radio;
        }

        /**
         * Receives the chosen Selectable once validate is pressed with an item checked.
         */
        public interface OnPopupValidatedListener {
            void onChoiceDone(Selectable item);
        }

        /**
         * Called when the close cross is pressed, just before the dialog closes.
         */
        public interface OnPopupCancelledListener{
            void onPopupCancelled();
        }
    }
}
