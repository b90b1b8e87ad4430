/*
 * Shows the payment terminals stored in RoverCashConfig.TPV, one row each, and lets the user
 * activate, deactivate, delete or add one. Every change writes to that stored configuration and
 * then calls refreshTpvList, which clears the rows and rebuilds them from the stored list. Adding
 * starts from the header icon and runs through a chain of popups: pick a paired Bluetooth device,
 * reject it if its MAC is already stored, pick the terminal type, and for the first terminal of a
 * type enter its settings before it is saved. The activeTpvExtra field tracks the status label of
 * the active row between these calls.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.animation.ToggleButtonAnimation;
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
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneInputPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePairingRadioPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;
import fr.zalritia.rovercash.tablet.ui.popup.PopUpTerminalInitPortrait;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PhoneConfigTpe extends LMBPhoneActivity {

    private LinearLayout mainLayout;
    /**
     * Exactly one of these two is visible: the scroll view when at least one terminal is stored,
     * the no-result view when the list is empty.
     */
    private View scroll, noResult;

    private LinearLayout container;
    /**
     * Status label of the row whose device is active; set while rows are built and replaced by
     * setActiveTpv when another device is activated.
     */
    private TextView activeTpvExtra;
    /**
     * Kept from getContentLayout so that rows can be inflated on every later rebuild.
     */
    private LayoutInflater inflater;

    //region SECTION CALLBACKS VIEW
    private View.OnClickListener onAddTpe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewTPV();
        }
    };
    //endregion

    private final View.OnClickListener initDeviceListener = new View.OnClickListener() { @Override public void onClick(View v) {
        // Attached only to the refresh view of the active terminal's row, so this popup is always
        // opened for the active device.
        Intent initPopup = new Intent(PhoneConfigTpe.this, PopUpTerminalInitPortrait.class);
        startActivity(initPopup);
    } };

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.conf_tpe);
    }

    //region SECTION SYSTEM
    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup rootContainer) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_config_tpe, rootContainer, false);
        // The inflater and the views below must be stored before refreshTpvList runs, because it
        // uses all of them.
        this.inflater = inflater;
        container = mainLayout.findViewById(R.id.tpe_container);
        scroll = mainLayout.findViewById(R.id.p_tpv_scroll_view);
        noResult = mainLayout.findViewById(R.id.no_result);
        hideFooter();
        setHeaderOnBackArrow();
        initHeaderRightImg(R.drawable.tpe_green, onAddTpe);
        refreshTpvList();
        return mainLayout;
    }

    /**
     * Rebuilds the list from scratch on every call, so no row survives a change and row state
     * always comes from the stored devices.
     */
    private void refreshTpvList() {
        container.removeAllViews();
        List<PaymentDevice> devices = RoverCashConfig.TPV.getPaymentDevices();
        int i;
        if (!devices.isEmpty()){
            noResult.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
            i = 1;
            for (PaymentDevice device: devices) {
                // Rows are numbered from 1 in stored order. The flag is true only when exactly one
                // device is stored, which makes that lone device active as it is listed.
                addTpvItemToList(container, device, devices.size() == 1, i++);
            }
        } else {
            noResult.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.GONE);
        }
    }

    private void addTpvItemToList(LinearLayout container, final PaymentDevice device, boolean setActive, int index) {
        final LinearLayout tpvLine = (LinearLayout) inflater.inflate(R.layout.p_tpv_line, container, false);
        final ToggleButtonAnimation button = tpvLine.findViewById(R.id.is_active);
        View refresh = tpvLine.findViewById(R.id.refresh_tpv);
        TextView num = tpvLine.findViewById(R.id.tpv_num);
        TextView name = tpvLine.findViewById(R.id.tpv_name);
        TextView type = tpvLine.findViewById(R.id.tpv_type);
        final TextView statut = tpvLine.findViewById(R.id.tpv_statut);
        TextView mac = tpvLine.findViewById(R.id.tpv_mac);

        // For the third stored device the label reads the tpv string followed by " 3".
        num.setText(CommonsCore.getResourceString(R.string.tpv) + " " + index);
        name.setText(device.getDeviceName());
        type.setText(device.getPaymentDeviceType().toString());
        mac.setText(device.getMacAddress());

        // The active row shows the init text and a refresh view that opens the terminal init
        // popup. Inactive rows hide that view and have no listener on it.
        if (device.isActif()) {
            activeTpvExtra = statut;
            refresh.setVisibility(View.VISIBLE);
            button.setToggled(true);
            statut.setText(CommonsCore.getResourceString(R.string.init));
            refresh.setOnClickListener(initDeviceListener);
        } else {
            button.setToggled(false);
            refresh.setOnClickListener(null);
            refresh.setVisibility(View.GONE);
        }

        // Applies only to the single stored device when it is not yet active. setActiveTpv
        // triggers another rebuild.
        if (setActive && !device.isActif()) {
            setActiveTpv(device, statut, button);
        }

        tpvLine.findViewById(R.id.delete_tpv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTpv(device);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device's state is read when the toggle is clicked, not when the row is
                // built, so the same button activates or deactivates.
                if (!device.isActif()) {
                    setActiveTpv(device, statut, button);
                } else {
                    unselectActiveTpv(button);
                }
            }
        });
        container.addView(tpvLine);
    }

    /**
     * Reads the active device from the configuration, not from the clicked row. If it is an
     * Ingenico, its connection is released before the device is unselected. Other types are only
     * unselected.
     */
    private void unselectActiveTpv(ToggleButtonAnimation button) {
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
        button.setToggled(false);
        RoverCashConfig.TPV.unselectPaymentDevice();
        refreshTpvList();
    }

    /**
     * Hides and blanks the previous active row's status label, remembers the new label, stores the
     * device as active, then rebuilds the list.
     */
    private void setActiveTpv(PaymentDevice device, TextView extra, ToggleButtonAnimation button) {
        if (activeTpvExtra != null) {
            activeTpvExtra.setVisibility(View.GONE);
            activeTpvExtra.setText("");
        }
        activeTpvExtra = extra;
        RoverCashConfig.TPV.setActivePaymentDevice(device);
        button.setToggled(true);
        refreshTpvList();
    }

    /**
     * Nothing changes until the user answers yes. An active device is unselected before it is
     * removed from the configuration.
     */
    private void removeTpv(final PaymentDevice device){
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.delete_tpv_sure));
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes){
                    if (device.isActif()){
                        RoverCashConfig.TPV.unselectPaymentDevice();
                    }
                    RoverCashConfig.TPV.removePaymentDevice(device);
                    refreshTpvList();
                }
            }
        });
        popup.show();
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling, so the screen closes.
        super.onBackPressed();
        finish();
    }

    //endregion

    //region SECTION ADD TPE
    private void addNewTPV() {
        // Only devices already paired with the phone are offered. Each item's id is the hashCode
        // of its Bluetooth address. The set is captured so the callback matches the choice against
        // the same devices that were listed.
        PhonePairingRadioPopup popup = new PhonePairingRadioPopup(this, CommonsCore.getResourceString(R.string.choose_tpv), CommonsCore.getResourceString(R.string.pair_new_tpv));
        final Set<BluetoothDevice> avaiableDevices = BluetoothUtils.getPairedDevices();
        for (BluetoothDevice device: avaiableDevices) {
            popup.addSelectableItem(tpvToSelectableItem(device));
        }
        popup.setOnValidateListener(new PhonePairingRadioPopup.OnPopupValidatedListener() {
            @Override
            public void onChoiceDone(Selectable item) {
                tpvSelected(avaiableDevices, item);
            }
        });
        popup.show();
    }

    /**
     * Matches the chosen id against the hashCode of each address. The loop does not stop at the
     * first match, so the last matching device wins. If nothing matches, the flow ends silently.
     */
    private void tpvSelected(Set<BluetoothDevice> devices, Selectable item) {
        BluetoothDevice selectedDevice = null;
        for (BluetoothDevice device: devices) {
            if (device.getAddress().hashCode() == item.getId()) {
                selectedDevice = device;
            }
        }
        if (selectedDevice != null) {
            List<PaymentDevice> addedDevices = RoverCashConfig.TPV.getPaymentDevices();
            for (PaymentDevice device: addedDevices) {
                // Compares MAC addresses with StringUtils.equals, which accepts nulls. A device
                // already stored ends the flow with the already-added popup.
                if (StringUtils.equals(device.getMacAddress(), selectedDevice.getAddress())) {
                    tpvAlreadyUsed();
                    return;
                }
            }
            askTpvType(selectedDevice);
        }
    }

    /**
     * Custom dialog with one button per supported type. Each button creates the device and then
     * dismisses the dialog. Closing the dialog any other way adds nothing.
     */
    private void askTpvType(final BluetoothDevice selectedDevice) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        LinearLayout popup = (LinearLayout) layoutInflater.inflate(R.layout.p_popup_choose_tpe, null, false);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The four zeros remove the dialog's spacing around the custom layout.
        alertDialog.setView(popup, 0, 0, 0, 0);

        popup.findViewById(R.id.sylavex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSelectedTpvType(selectedDevice, PaymentDeviceType.SYLAVEX);
                alertDialog.dismiss();
            }
        });
        popup.findViewById(R.id.ingenico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manageSelectedTpvType(selectedDevice, PaymentDeviceType.INGENICO);
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void manageSelectedTpvType(BluetoothDevice selectedDevice, PaymentDeviceType type) {
        PaymentDevice device = null;
        switch (type) {

            case INGENICO:
                device = new IngenicoDevice(selectedDevice.getAddress(), selectedDevice.getName(), false);
                break;

            case SYLAVEX:
                device = new SylavexDevice(selectedDevice.getAddress(), selectedDevice.getName(), false);
                break;

            // Only INGENICO and SYLAVEX are offered by askTpvType. Any other type is logged and
            // nothing is added.
            default : {
                LMBLog.wtf("ConfigurationTPV", "Could not retrieve any device class corresponding to " + type.toString());
                break;
            }
        }

        if (device != null) {
            // The first device of a type asks for its settings: a TPV number for Ingenico, a login
            // and password for Sylavex. Later devices of the same type are added directly and
            // reuse the values already stored.
            if (device instanceof IngenicoDevice && !RoverCashConfig.TPV.alreadyContainsOneDeviceOfType(PaymentDeviceType.INGENICO)) {
                askTpvNumber(device);

            } else if (device instanceof SylavexDevice && !RoverCashConfig.TPV.alreadyContainsOneDeviceOfType(PaymentDeviceType.SYLAVEX)) {
                askSylavexLogin(device);

            } else {
                RoverCashConfig.TPV.addPaymentDevice(device);
                // In this branch the ICMP configuration is regenerated whatever the device type,
                // including Sylavex.
                IngenicoUtils.generateICMPConfig();
                refreshTpvList();
            }
        }
    }

    /**
     * Login and password are asked in two popups in a row. Nothing is stored until the password
     * popup is validated.
     */
    private void askSylavexLogin(final PaymentDevice device) {
        PhoneInputPopup popup = new PhoneInputPopup(this, CommonsCore.getResourceString(R.string.sylavex_login));
        popup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                askSylavexPassword(device, input);
            }
        });
        popup.show();
    }

    private void askTpvNumber(final PaymentDevice device) {
        PhoneInputPopup popup = new PhoneInputPopup(this, CommonsCore.getResourceString(R.string.tpv_number));
        popup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                // The number is only checked with parseInt, and the text as typed is passed on.
                // "007" passes and is kept as "007". "12a" or "3000000000", which exceeds the int
                // range, fail: the message is posted and the number popup opens again.
                try {
                    //Juste pour vérifier
                    Integer.parseInt(input);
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

    private void askSylavexPassword(final PaymentDevice device, final String login) {
        PhoneInputPopup popup = new PhoneInputPopup(this, CommonsCore.getResourceString(R.string.sylavex_password));
        popup.setOnValidateListener(new PhoneInputPopup.OnInputPopupValidatedListener() {
            @Override
            public void onValidated(String input) {
                validateSylavexDevice(device, login, input);
            }
        });
        popup.show();
    }

    /**
     * Both values go through MappingManager, one variable each, with no check that they are
     * non-empty.
     */
    private void validateSylavexDevice(PaymentDevice device, String login, String password) {
        // The Sylavex credentials are saved before the device is added, so the device is never
        // listed without them.
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_USER, login);
        new MappingManager().setVariableValue(RoverCashConfig.Variables.SYLAVEX_PWD, password);
        RoverCashConfig.TPV.addPaymentDevice(device);
        refreshTpvList();
    }

    /**
     * Yes stores the number as entered, adds the device, regenerates the ICMP configuration and
     * rebuilds the list. No, or closing the popup, goes back to the number prompt.
     */
    private void askTpvConfirmation(final PaymentDevice device, final String tpvNumber) {
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.tpv_input_confirm) + " " + tpvNumber + " " + CommonsCore.getResourceString(R.string.tpv_input_confirm_end));
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    // The number is stored only after confirmation. A rejected value never reaches
                    // the configuration.
                    new MappingManager().setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, tpvNumber);
                    RoverCashConfig.TPV.addPaymentDevice(device);
                    IngenicoUtils.generateICMPConfig();
                    refreshTpvList();
                } else {
                    askTpvNumber(device);
                }
            }
        });
        popup.setOnCloseListener(new PhoneYesNoPopup.OnPopupCancelledListener() {
            @Override
            public void onPopupCancelled() {
                askTpvNumber(device);
            }
        });
        popup.show();
    }

    /**
     * Yes restarts the whole add flow from the paired-device list. No ends it.
     */
    private void tpvAlreadyUsed() {
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.tpv_already_added));
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    addNewTPV();
                }
            }
        });
        popup.show();
    }
    //endregion

    //region SECTION SELECTABLE TPE ITEM
    private Selectable tpvToSelectableItem(final BluetoothDevice device){
        // The id must be computed the same way as in tpvSelected, the hashCode of the address, or
        // no choice would match a device.
        return new Selectable() {
            @Override
            public long getId() {
                return device.getAddress().hashCode();
            }

            @Override
            public String getLabel() {
                return device.getName();
            }
        };
    }
    //endregion
}
