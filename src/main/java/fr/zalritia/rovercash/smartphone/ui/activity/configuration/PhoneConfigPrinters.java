/*
 * Builds a printer configuration screen: it shows the stored print settings and a list of
 * printers, lets the user add Bluetooth or network printers, and lets the user activate, test or
 * remove each one. Three text fields write their values straight into the `MappingManager`
 * variables on every edit. `refreshPrinterList` rebuilds every row from `RoverCashConfig.Printer`
 * after each change, and `addPrinterItemToList` wires each row's toggle, test and delete buttons.
 * The `activePrinterState` field is shared between row building and `setActivePrinter`, so the
 * previous active row's state label can be cleared when another printer is chosen.
 */
package fr.zalritia.rovercash.smartphone.ui.activity.configuration;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.animation.ExpandAnimationBottom;
import fr.zalritia.core.animation.ToggleButtonAnimation;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.display.LMBDateDisplay;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.BluetoothPrinter;
import fr.zalritia.core.printer.LMBPrinterQueue;
import fr.zalritia.core.printer.NetworkPrinter;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.core.ui.Selectable;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.smartphone.ui.activity.LMBPhoneActivity;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneMessagePopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhonePairingRadioPopup;
import fr.zalritia.rovercash.smartphone.ui.popup.PhoneYesNoPopup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public class PhoneConfigPrinters extends LMBPhoneActivity {

    private LinearLayout mainLayout;
    private LinearLayout printerContainer;
    private EditText printerNb;
    private EditText printerLineLength;
    private EditText printerEndingMessage;

    /**
     * Saves the default print count on each edit. Blank text is skipped, so clearing the field
     * keeps the previously stored number.
     */
    private final TextWatcher printerNbWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtils.isNotBlank(printerNb.getText().toString())) {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.PRINT_DEFAUT_NB,Integer.valueOf(printerNb.getText().toString()));
            }
        }
    };

    /**
     * Saves the printer line length on each edit. As with the print count, blank text leaves the
     * stored value untouched.
     */
    private final TextWatcher printerLineLengthWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtils.isNotBlank(printerLineLength.getText().toString())) {
                new MappingManager().setVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH,Integer.valueOf(printerLineLength.getText().toString()));
            }
        }
    };

    /**
     * Saves the closing message on every edit with no blank check, so an emptied field stores an
     * empty string.
     */
    private final TextWatcher printerEndingMessageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            new MappingManager().setVariableValue(RoverCashConfig.Variables.COMPANY_NOTE,printerEndingMessage.getText().toString());
        }
    };

    @Override
    protected String getActivityTitle() {
        return CommonsCore.getResourceString(R.string.conf_printing);
    }

    @Override
    protected View getContentLayout(LayoutInflater inflater, ViewGroup container) {
        mainLayout = (LinearLayout) inflater.inflate(R.layout.p_config_printers, container, false);

        // Keeps the soft keyboard hidden when the screen opens, even though it holds three
        // `EditText` fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        hideFooter();

        setHeaderOnBackArrow();

        hideHeaderImgRight();
        // The header's right icon is wired to `onAddPrinter`, which opens the chooser between a
        // Bluetooth and a network printer.
        initHeaderRightImg(R.drawable.print_white, onAddPrinter);

        printerContainer = (LinearLayout) mainLayout.findViewById(R.id.printer_container);
        printerNb = (EditText) mainLayout. findViewById(R.id.configuration_printer_nb);
        // The `(Object)` cast selects `String.valueOf(Object)`, which yields "null" for a null
        // value. The watcher is attached only after `setText`, so filling the field here does not
        // write the same value back through `afterTextChanged`.
        printerNb.setText(String.valueOf((Object) new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINT_DEFAUT_NB)));
        printerNb.addTextChangedListener(printerNbWatcher);
        printerLineLength = (EditText) mainLayout.findViewById(R.id.configuration_printer_line_length);
        printerLineLength.setText(String.valueOf((Object) new MappingManager().getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH)));
        printerLineLength.addTextChangedListener(printerLineLengthWatcher);
        printerEndingMessage = (EditText) mainLayout.findViewById(R.id.configuration_printer_ending_message);
        printerEndingMessage.setText(new MappingManager().getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE));
        printerEndingMessage.addTextChangedListener(printerEndingMessageWatcher);

        // Builds the printer rows only after the three fields are set up. Every later add, remove
        // or activation calls this again.
        refreshPrinterList();

        return mainLayout;
    }

    /**
     * Clears all rows and inflates one per configured printer. The `setActive` flag is true only
     * when exactly one printer exists. For example, with one stored inactive printer, that printer
     * is made active and a connection starts; with two, neither is activated automatically.
     */
    private void refreshPrinterList() {
        printerContainer.removeAllViews();

        List<AbstractPrinter> printerList = RoverCashConfig.Printer.getPrinterDevices();
        if (!printerList.isEmpty()) {
            for (AbstractPrinter printer : printerList) {
                addPrinterItemToList(printer, printerList.size() == 1);
            }
        }
    }
    /**
     * Holds the state label of the row whose printer is active. `setActivePrinter` blanks this
     * label before another printer takes over, and it is reassigned when an active row is built or
     * a connection succeeds.
     */
    private TextView activePrinterState;
    /**
     * Inflates one printer row and fills its name, type and address. When the printer is already
     * active, the row shows its connection state or starts a connection. The row's header toggles
     * the details panel, and its test and delete buttons act on this printer. The row is appended
     * to `printerContainer` last.
     */
    private void addPrinterItemToList(final AbstractPrinter printer, boolean setActive) {
        LinearLayout line = (LinearLayout) getLayoutInflater().inflate(R.layout.p_printer_line, printerContainer, false);
        View printerInfo = line.findViewById(R.id.p_printer_info);
        final ToggleButtonAnimation toggle = (ToggleButtonAnimation) line.findViewById(R.id.is_active);


        View titleLine = line.findViewById(R.id.p_printer_header_line);
        titleLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExpandAnimationBottom anim = new ExpandAnimationBottom(printerInfo, 350);
                printerInfo.startAnimation(anim);
            }
        });
        // The `printer_type` key in the printer's JSON form decides which subclass cast below is
        // used. On a `JSONException`, `printerType` stays null, so neither branch runs and the
        // type and address labels stay unset.
        String printerType = null;
        try {
            printerType = printer.toJSONObject().getString("printer_type");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final TextView printerName = (TextView) line.findViewById(R.id.printer_name);
        printerName.setText(printer.getDisplayableName());
        final TextView type = (TextView) line.findViewById(R.id.printer_type);
        final TextView adresseType = (TextView) line.findViewById(R.id.printer_adrese_type);
        final TextView adresse = (TextView) line.findViewById(R.id.printer_adresse);
        final TextView printerState = (TextView) line.findViewById(R.id.printer_state);


        if (StringUtils.equals(printerType, "printer_type_bt")) {
            BluetoothPrinter bluetoothPrinter = (BluetoothPrinter) printer;
            type.setText(CommonsCore.getResourceString(R.string.p_printer_blue));
            adresseType.setText(CommonsCore.getResourceString(R.string.adresse_mac));
            adresse.setText(bluetoothPrinter.getMacAddress());
        } else if (StringUtils.equals(printerType, "printer_type_network")) {
            NetworkPrinter networkPrinter = (NetworkPrinter) printer;
            type.setText(CommonsCore.getResourceString(R.string.p_printer_res));
            adresseType.setText(CommonsCore.getResourceString(R.string.adresse_ip));
            adresse.setText(networkPrinter.getIpAddress());
        }

        // For the active printer, a persistent, connected link shows "connected", and a printer
        // that is not connected gets a new connection attempt. A non-persistent printer that
        // reports connected matches neither branch, so its label is left as inflated.
        if (printer.isActive()) {
            activePrinterState = printerState;
            toggle.setToggled(true);
            if (printer.isConnectionPersistent(this) && printer.isConnected(this)) {
                printerState.setText(CommonsCore.getResourceString(R.string.connected));
            } else if (!printer.isConnected(this)) {
                connectToPrinter(printer, printerState);
            }
        }

        // The click handler that switches activation is attached from inside the toggled callback.
        // A click activates an inactive printer or unselects the active one, and then sets the
        // toggle to match `printer.isActive()`.
        toggle.setOnToggledListener(new ToggleButtonAnimation.OnButtonToggledListener() {
            @Override
            public void OnButtonToggled(boolean isToggle) {
                toggle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!printer.isActive()) {
                            setActivePrinter(printer, printerState);
                        } else {
                            unselectActivePrinter();
                        }
                        toggle.setToggled(printer.isActive());
                    }
                });
            }
        });

        // Auto-activates a lone printer, as passed by `refreshPrinterList`, unless it is already
        // active.
        if (setActive && !printer.isActive()) {
            setActivePrinter(printer, printerState);
        }


        View testBtn = line.findViewById(R.id.printer_test);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testPrinter(printer);
            }
        });

        View deleteBtn = line.findViewById(R.id.delete_printer);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePrinter(printer);
            }
        });

        printerContainer.addView(line);
    }

    /**
     * Disconnects and unselects the current active printer, if any, then rebuilds the list. The
     * list is rebuilt even when no printer was active.
     */
    private void unselectActivePrinter() {
        AbstractPrinter activePrinter = RoverCashConfig.Printer.getActivePrinterDevice();
        if (activePrinter != null) {
            activePrinter.disconnect(this);
            RoverCashConfig.Printer.unselectActivePrinterDevice();
        }
        refreshPrinterList();
    }

    /**
     * Blanks the previous active row's label, stores this printer as active, and starts connecting
     * with `state` as the label to update. On success, `onConnected` records this label as
     * `activePrinterState` and rebuilds the list. The rebuilt row then takes the `isActive` branch
     * in `addPrinterItemToList` to show its state.
     */
    private void setActivePrinter(final AbstractPrinter printer, final TextView state) {

        if (activePrinterState != null) {
            activePrinterState.setText("");
        }
        RoverCashConfig.Printer.setActivePrinterDevice(printer);
        printer.connect(this, new PrinterConnectionCallback() {
            @Override
            public void onConnecting(String mDeviceName) {
                super.onConnecting(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.connecting));
            }

            @Override
            public void onConnected(String mDeviceName) {
                super.onConnected(mDeviceName);
                activePrinterState = state;
                refreshPrinterList();
            }

            @Override
            public void onDisconnected(String mDeviceName) {
                super.onDisconnected(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.disconnected));
            }

            @Override
            public void onConnectionFailed(String mDeviceName) {
                super.onConnectionFailed(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.printer_cannot_connect_lt));
            }
        });
        // Sets the label to "connecting" once `connect` has returned, independently of whether
        // `onConnecting` is called.
        state.setText(CommonsCore.getResourceString(R.string.connecting));
    }

    /**
     * Connects an already active printer and mirrors each callback phase onto the row's label.
     * Unlike `setActivePrinter`, it changes no stored selection and never rebuilds the list.
     */
    private void connectToPrinter(final AbstractPrinter printer, final TextView printerState) {
        printer.connect(PhoneConfigPrinters.this, new PrinterConnectionCallback() {
            @Override
            public void onConnecting(String mDeviceName) {
                super.onConnecting(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.connecting));
            }

            @Override
            public void onConnected(String mDeviceName) {
                super.onConnected(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.connected));
            }

            @Override
            public void onDisconnected(String mDeviceName) {
                super.onDisconnected(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.disconnected));
            }

            @Override
            public void onConnectionFailed(String mDeviceName) {
                super.onConnectionFailed(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.printer_cannot_connect_lt));
            }
        });
    }

    /**
     * Prints a test ticket when the printer keeps no persistent connection, or when its persistent
     * connection is currently up. Otherwise, it posts a "no printer found" message and prints
     * nothing.
     */
    private void testPrinter(AbstractPrinter printer) {
        if (printer.isConnectionPersistent(this) && printer.isConnected(this) ||
                !printer.isConnectionPersistent(this)) {
            LMBPrinterQueue queue = new LMBPrinterQueue();
            // Assembles the ticket as raw bytes: an ESC/POS left-align command, then labelled
            // lines for the profile's technical info, app name and version, device model, device,
            // brand, Android release, printer name and current date. Each line ends with a 0x0A
            // line feed, blank lines are extra 0x0A bytes, and an ESC/POS full cut command closes
            // the ticket. Strings are encoded with the platform default charset.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try {
                b.write(EscPos.textLeft().getBytes());
                b.write(CommonsCore.getResourceString(R.string.test_printer_entreprise).getBytes());
                b.write(0x0A);
                for (String technicalInfo : RoverCashConfig.Profiles.getActiveProfile().getTechnicalInfos()) {
                    b.write(technicalInfo.getBytes());
                    b.write(0x0A);
                }
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_logiciel).getBytes());
                b.write(CommonsCore.getResourceString(R.string.app_name).getBytes());
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_version).getBytes());
                b.write(AndroidUtils.getAppVersionName(this).getBytes());
                b.write(0x0A);
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_modele).getBytes());
                b.write(Build.MODEL.getBytes());
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_appareil).getBytes());
                b.write(Build.DEVICE.getBytes());
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_fabricant).getBytes());
                b.write(CommonsCore.capitalize(Build.BRAND).getBytes());
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_version_android).getBytes());
                b.write(Build.VERSION.RELEASE.getBytes());
                b.write(0x0A);
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_imprimante).getBytes());
                b.write(printer.getDisplayableName().getBytes());
                b.write(0x0A);
                b.write(0x0A);
                b.write(CommonsCore.getResourceString(R.string.test_printer_date).getBytes());
                b.write(LMBDateDisplay.getDisplayableDateAndTime(Calendar.getInstance().getTime(), true).getBytes());
                b.write(0x0A);
                b.write(0x0A);
                b.write(EscPos.cutFull().getBytes());
                b.write(0x0A);
                queue.queueData((b.toByteArray()));
            } catch (IOException e) {
                // If a write throws, the error is logged and the queue is not given the buffer.
                // `print` below is still called with the queue as it stands.
                LMBLog.exception("IOException", e.getMessage(), e);
            }
            printer.print(this, queue, new SimplePrinterCallback());
        } else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_found_lt));
        }
    }

    /**
     * Asks for confirmation first. On "yes", it disconnects the printer if it is connected,
     * removes it from the configuration and rebuilds the list. On "no", nothing changes.
     */
    private void removePrinter(final AbstractPrinter printer) {
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.delete_printer_sure));
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    if (printer.isConnected(PhoneConfigPrinters.this)) {
                        printer.disconnect(PhoneConfigPrinters.this);
                    }
                    RoverCashConfig.Printer.removePrinterDevice(printer);
                    refreshPrinterList();
                }
            }
        });
        popup.show();
    }

    /**
     * Wraps a paired Bluetooth device as a `Selectable` for the pairing popup. The id is the hash
     * code of the device address, widened to long, and the label is the device name.
     * `bluetoothPrinterSelected` matches devices back by recomputing that same hash.
     */
    private Selectable btdeviceToSelectableItem(final BluetoothDevice device) {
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

    private View.OnClickListener onAddPrinter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addNewPrinter();
        }
    };

    /**
     * Shows a chooser dialog with two entries. Bluetooth opens a radio popup listing the currently
     * paired devices, and network opens the address form. The chooser is dismissed once either
     * follow-up has been opened.
     */
    private void addNewPrinter() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout popup = (LinearLayout) inflater.inflate(R.layout.p_popup_choose_printer, null, false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setView(popup, 0, 0, 0, 0);
        View addBluetooth = popup.findViewById(R.id.add_bluetooth);
        addBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PhonePairingRadioPopup popup = new PhonePairingRadioPopup(PhoneConfigPrinters.this, CommonsCore.getResourceString(R.string.choose_printer), CommonsCore.getResourceString(R.string.pair_new_btprinter));
                // Only devices already paired with the phone are listed. The same set is handed to
                // `bluetoothPrinterSelected`, so the chosen id is matched against exactly these
                // devices.
                final Set<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
                for (BluetoothDevice device : devices) {
                    popup.addSelectableItem(btdeviceToSelectableItem(device));
                }
                popup.setOnValidateListener(new PhonePairingRadioPopup.OnPopupValidatedListener() {
                    @Override
                    public void onChoiceDone(Selectable item) {
                        bluetoothPrinterSelected(devices, item);
                    }
                });
                popup.show();
                alertDialog.dismiss();
            }
        });

        View addNetwork = popup.findViewById(R.id.add_reseau);
        addNetwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewNetworkPrinter();
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a form for a network printer's label, IP address, port and queue name. The cross
     * button closes it without saving.
     */
    private void addNewNetworkPrinter() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        View popup = getLayoutInflater().inflate(R.layout.popup_add_network_printer, null, false);
        final EditText edtName = ((EditText) popup.findViewById(R.id.network_printer_label));
        final EditText edtIpAddress = ((EditText) popup.findViewById(R.id.network_printer_ipaddress));
        final EditText edtPort = ((EditText) popup.findViewById(R.id.network_printer_port));
        final EditText edtQueue = ((EditText) popup.findViewById(R.id.network_printer_queue));
        final View cross = popup.findViewById(R.id.cross);
        final View button = popup.findViewById(R.id.button);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = edtName.getText().toString();
                String ipAddress = edtIpAddress.getText().toString();
                String port = edtPort.getText().toString();
                String queue = edtQueue.getText().toString();
                // All four fields must be non-blank, or a "missing input" message appears and the
                // form stays open. When all are filled, the port text is parsed with
                // `Integer.parseInt` and the form closes after the printer is handled.
                if (StringUtils.isAnyBlank(name, ipAddress, port, queue)) {
                    PhoneMessagePopup popup = new PhoneMessagePopup(PhoneConfigPrinters.this, CommonsCore.getResourceString(R.string.connect_missing_input));
                    popup.show();
                } else {
                    handleNewNetworkPrinter(name, ipAddress, Integer.parseInt(port), queue);
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.setView(popup, 0, 0, 0, 0);

        alertDialog.show();

    }

    /**
     * Builds a `NetworkPrinter` from the form values and either reports a duplicate or stores it
     * and rebuilds the list. A new printer is not activated here; it becomes active automatically
     * on rebuild only when it is the sole configured printer.
     */
    private void handleNewNetworkPrinter(String name, String ipAddress, int port, String queue) {
        NetworkPrinter printer = new NetworkPrinter(name, ipAddress, port, queue, false);

        if (checkPrinterAlreadyAdded(printer)) {
            printerAlreadyUsed();
        } else {
            RoverCashConfig.Printer.addPrinterDevice(printer);
            refreshPrinterList();
        }
    }

    /**
     * Scans the configured printers and stops at the first one for which `isSameAs` returns true.
     * An empty list gives false.
     */
    private boolean checkPrinterAlreadyAdded(AbstractPrinter printer) {
        boolean alreadyAdded = false;
        List<AbstractPrinter> printers = RoverCashConfig.Printer.getPrinterDevices();
        for (AbstractPrinter item : printers) {
            if (printer.isSameAs(item)) {
                alreadyAdded = true;
                break;
            }
        }
        return alreadyAdded;
    }

    /**
     * Tells the user the printer is already configured. Answering "yes" reopens the add-printer
     * chooser so another printer can be picked; "no" just closes the popup.
     */
    private void printerAlreadyUsed() {
        PhoneYesNoPopup popup = new PhoneYesNoPopup(this, CommonsCore.getResourceString(R.string.printer_already_added));
        popup.setOnValidateListener(new PhoneYesNoPopup.OnPopupValidatedListener() {
            @Override
            public void onPopupValidated(boolean yes) {
                if (yes) {
                    addNewPrinter();
                }
            }
        });
        popup.show();
    }

    /**
     * Finds the paired device whose address hash equals the selected id and builds a
     * `BluetoothPrinter` from its address and name. The loop does not break, so if two addresses
     * shared a hash, the last one in iteration order would be used. When no device matches,
     * nothing is added. A match is rejected as a duplicate, or added and the list rebuilt.
     */
    private void bluetoothPrinterSelected(Set<BluetoothDevice> devices, Selectable item) {
        BluetoothPrinter alreadySelectedPrinter = null;
        for (BluetoothDevice device : devices) {
            if (device.getAddress().hashCode() == item.getId()) {
                alreadySelectedPrinter = new BluetoothPrinter(device.getAddress(), device.getName(), false);
            }
        }
        if (alreadySelectedPrinter != null) {
            if (checkPrinterAlreadyAdded(alreadySelectedPrinter)) {
                printerAlreadyUsed();
            } else {
                RoverCashConfig.Printer.addPrinterDevice(alreadySelectedPrinter);
                refreshPrinterList();
            }
        }
    }

    /**
     * Runs the default back handling and then explicitly finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
