/*
 * Screen that manages the receipt printers stored in RoverCashConfig.Printer and the print
 * settings kept in MappingManager. requestConfigurationUpdate rebuilds the printer list from the
 * stored devices. Each row can be starred as the active printer, which connects it, and each row
 * also offers a test print and removal. New printers come from a type-choice popup that leads
 * either to a network-printer form or to a list of paired Bluetooth devices. Each new printer is
 * checked against the stored ones with isSameAs before it is saved. The edit fields and checkboxes
 * write the copy count, line length, ending message and cash-drawer options into MappingManager on
 * every change.
 */
package fr.zalritia.rovercash.tablet.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.AndroidUtils;
import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.config.variable.RoverCashVariable;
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
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;
import fr.zalritia.rovercash.tablet.ui.popup.RadioPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLine;
import fr.zalritia.rovercash.tablet.ui.popup.TrackingPopupLink;
import fr.zalritia.rovercash.tablet.ui.popup.YesNoPopup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import qz.ImageWrapper;
import qz.LanguageType;
import qz.exception.InvalidRawImageException;

/**
 * Activité permettant de configurer l'imprimante
 * <li>Choix de l'imprimante dans la liste des appareils bluetooth appairés ou ajout d'une imprimante réseau</li>
 * <li>Edition de la liste des imprimantes</li>
 * <li>Ouverture du tiroir caisse en test</li>
 */
public class ConfigurationPrinter extends LMBTabletActivity {

	private LinearLayout mainLayout;
	private LinearLayout container;
	/**
	 * Header row above the list, shown only when at least one printer is stored.
	 */
	private View headerLine;
	private TextView headerTxt;
	private CheckBox openCheq;
	private CheckBox openEsp;
	private EditText printerNb;
	private EditText printerLineLength;
	private EditText printerEndingMessage;
	/**
	 * Status label of the active printer's row. It is set when a row for an active printer is
	 * built or when a connection succeeds, and setActivePrinter blanks it before switching.
	 * Otherwise the old row would keep showing its status.
	 */
	private TextView activePrinterState;

	@Override
	protected View getContentLayout(LayoutInflater inflater, ViewGroup containerTransitoire){
		// initPrinterParams must run before requestConfigurationUpdate, because the rebuild uses
		// headerLine and headerTxt, which are assigned there, and container, which is assigned
		// just below.
		mainLayout = (LinearLayout) inflater.inflate(R.layout.configuration_printer_2, containerTransitoire, false);
		container = ((LinearLayout) mainLayout.findViewById(R.id.printer_list));
		mainLayout.findViewById(R.id.add_printer).setOnClickListener(addPrinter);
		mainLayout.findViewById(R.id.config_printer_refresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestConfigurationUpdate();
			}
		});

		initPrinterParams();
		requestConfigurationUpdate();
		return mainLayout;
	}

	/**
	 * Loads the stored settings into the views, then attaches the listeners. Because setText and
	 * setChecked run before the watchers exist, loading the screen does not write the same values
	 * back to MappingManager.
	 */
	private void initPrinterParams(){
		final MappingManager mappingManager = new MappingManager();
		mainLayout.findViewById(R.id.open_chaiser).setOnClickListener(openChasier);
		headerLine = mainLayout.findViewById(R.id.header_printer_line);
		headerTxt = ((TextView) mainLayout.findViewById(R.id.printer_connected_txt));

		printerNb = ((EditText) mainLayout.findViewById(R.id.configuration_printer_nb));
		// Appending "" turns the stored value into text, so a stored 2 is shown as "2".
		printerNb.setText(mappingManager.getVariableValue(RoverCashConfig.Variables.PRINT_DEFAUT_NB) + "");
		printerNb.addTextChangedListener(printerNbWatcher);
		printerLineLength = ((EditText) mainLayout.findViewById(R.id.configuration_printer_line_length));
		printerLineLength.setText(mappingManager.getVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH) + "");
		printerLineLength.addTextChangedListener(printerLineLengthWatcher);
		printerEndingMessage = ((EditText) mainLayout.findViewById(R.id.configuration_printer_ending_message));
		printerEndingMessage.setText((String) mappingManager.getVariableValue(RoverCashConfig.Variables.COMPANY_NOTE));
		printerEndingMessage.addTextChangedListener(printerEndingMessageWatcher);

		openCheq = (CheckBox) mainLayout.findViewById(R.id.configuration_open_chaiser_cheq);
		openEsp = (CheckBox) mainLayout.findViewById(R.id.configuration_open_chaiser_esp);
		// The casts require both stored values to be Booleans.
		openCheq.setChecked((boolean)mappingManager.getVariableValue(RoverCashConfig.Variables.OPEN_CHASIER_ON_CHEQ));
		openEsp.setChecked((boolean)mappingManager.getVariableValue(RoverCashConfig.Variables.OPEN_CHASIER_ON_ESP));
		openCheq.setOnCheckedChangeListener(new OnOpenChasierModeCheckChangedListener(RoverCashConfig.Variables.OPEN_CHASIER_ON_CHEQ));
		openEsp.setOnCheckedChangeListener(new OnOpenChasierModeCheckChangedListener(RoverCashConfig.Variables.OPEN_CHASIER_ON_ESP));

	}

	/**
	 * Throws away every row and rebuilds the list from the stored printers. When exactly one
	 * printer is stored, it gets setActive=true, so a lone printer becomes active without the user
	 * tapping its star. With no printers, the header line is hidden and the header text says that
	 * no printer is connected.
	 */
	private void requestConfigurationUpdate() {
		container.removeAllViews();
		List<AbstractPrinter> printerList = RoverCashConfig.Printer.getPrinterDevices();
		if (!printerList.isEmpty()){
			headerLine.setVisibility(View.VISIBLE);
			headerTxt.setText(CommonsCore.getResourceString(R.string.sub_title_printer));
			for (final AbstractPrinter printer : printerList) {
				addPrinterItemToList(container, printer, printerList.size() == 1);
			}
		} else {
			headerLine.setVisibility(View.GONE);
			headerTxt.setText(CommonsCore.getResourceString(R.string.printer_not_connected));
		}
	}

	/**
	 * Builds one row for a printer and wires its test and remove buttons and its star. If the
	 * printer is active, the row also shows or starts its connection. The star toggles: tapping it
	 * on an inactive printer selects and connects that printer, and tapping it on the active one
	 * clears the selection.
	 */
	private void addPrinterItemToList(final LinearLayout container, final AbstractPrinter printer, boolean setActive) {
		final LinearLayout item = (LinearLayout) getLayoutInflater().inflate(R.layout.object_printer_line, container, false);
		final ImageView star = ((ImageView) item.findViewById(R.id.configuration_printer_item_star));
		final TextView label = ((TextView) item.findViewById(R.id.configuration_printer_item_label));
		final TextView state = ((TextView) item.findViewById(R.id.configuration_printer_item_state));
		final TextView type = ((TextView) item.findViewById(R.id.configuration_printer_type));

		item.findViewById(R.id.configuration_printer_item_print_test).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testPrinter(printer);
			}
		});
		item.findViewById(R.id.configuration_printer_item_remove).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removePrinter(printer);
			}
		});

		// The type is read from the printer's JSON form. The casts below rely on "printer_type_bt"
		// marking a BluetoothPrinter and "printer_type_network" marking a NetworkPrinter. If the
		// key is missing, printerType stays null, neither branch matches, and the type label keeps
		// its layout text.
		String printerType = null;
		try {
			printerType = printer.toJSONObject().getString("printer_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (StringUtils.equals(printerType, "printer_type_bt")){
			BluetoothPrinter bluetoothPrinter = ((BluetoothPrinter) printer);
			type.setText(CommonsCore.getResourceString(R.string.printer_bluetooth) + " " + bluetoothPrinter.getMacAddress());
		} else if (StringUtils.equals(printerType, "printer_type_network")){
			NetworkPrinter networkPrinter = ((NetworkPrinter) printer);
			type.setText(CommonsCore.getResourceString(R.string.printer_reseau) + " " + networkPrinter.getIpAddress());
		}

		if (printer.isActive()){
			activePrinterState = state;
			star.setImageResource(R.drawable.favorite_full_dark);
			// There are three cases. A persistent, connected printer is labelled connected. A
			// printer that is not connected starts a connection, whose callbacks update this row's
			// label. A connected printer whose connection is not persistent keeps the label
			// untouched.
			if (printer.isConnectionPersistent(ConfigurationPrinter.this) && printer.isConnected(ConfigurationPrinter.this)){
				state.setText(CommonsCore.getResourceString(R.string.connected));
			} else {
				if (!printer.isConnected(ConfigurationPrinter.this)){
					connectToPrinter(printer, state);
				}
			}
		}

		label.setText(printer.getDisplayableName());
		star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!printer.isActive()){
					setActivePrinter(printer, state);
				} else {
					unselectActivePrinter(star);
				}
			}
		});

		container.addView(item);

		// This runs after the row is attached, so the status label it updates is already on
		// screen. The isActive test is what stops the rebuild triggered from onConnected from
		// selecting the same printer again, as long as isActive then reports true.
		if (setActive && !printer.isActive()){
			setActivePrinter(printer, state);
		}
	}

	/**
	 * Connects without changing the stored selection. Each callback writes the matching status
	 * string into the given row label. Unlike setActivePrinter, a successful connection here does
	 * not rebuild the list.
	 */
	private void connectToPrinter(AbstractPrinter printer, final TextView printerState) {
		printer.connect(this, new PrinterConnectionCallback(){
            @Override
            public void onConnecting(String mDeviceName){
                super.onConnecting(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.connecting));
            }

            @Override
            public void onConnected(String mDeviceName){
                super.onConnected(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.connected));
            }

            @Override
            public void onDisconnected(String mDeviceName){
                super.onDisconnected(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.disconnected));
            }

            @Override
            public void onConnectionFailed(String mDeviceName){
                super.onConnectionFailed(mDeviceName);
                printerState.setText(CommonsCore.getResourceString(R.string.printer_cannot_connect_lt));
            }
        });
	}

	/**
	 * Because && binds tighter than ||, only a printer with a persistent connection that is
	 * currently disconnected is refused. A non-persistent printer is always sent the test page,
	 * since it is expected to connect when printing. The page is one ESC/POS byte stream: left
	 * alignment, labelled lines about the company, the app, the device, the printer and the date,
	 * then an image and a full cut.
	 */
	private void testPrinter(AbstractPrinter printer) {
		if (printer.isConnectionPersistent(ConfigurationPrinter.this) && printer.isConnected(ConfigurationPrinter.this) || !printer.isConnectionPersistent(ConfigurationPrinter.this)){
			LMBPrinterQueue queue = new LMBPrinterQueue();

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				outputStream.write(EscPos.textLeft().getBytes());
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_entreprise).getBytes());
				// Byte 10 is the ASCII line feed, so two in a row leave a blank line between
				// sections.
				outputStream.write(10);
				// Prints one line per entry in the active profile's technical information.
				for (String str : RoverCashConfig.Profiles.getActiveProfile().getTechnicalInfos()){
					outputStream.write(str.getBytes());
					outputStream.write(10);
				}
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_logiciel).getBytes());
				outputStream.write(CommonsCore.getResourceString(R.string.app_name).getBytes());
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_version).getBytes());
				outputStream.write(AndroidUtils.getAppVersionName(ConfigurationPrinter.this).getBytes());
				outputStream.write(10);
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_modele).getBytes());
				outputStream.write(Build.MODEL.getBytes());
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_appareil).getBytes());
				outputStream.write(Build.DEVICE.getBytes());
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_fabricant).getBytes());
				outputStream.write(CommonsCore.capitalize(Build.BRAND).getBytes());
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_version_android).getBytes());
				outputStream.write(Build.VERSION.RELEASE.getBytes());
				outputStream.write(10);
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_imprimante).getBytes());
				outputStream.write(printer.getDisplayableName().getBytes());
				outputStream.write(10);
				outputStream.write(10);
				outputStream.write(CommonsCore.getResourceString(R.string.test_printer_date).getBytes());
				outputStream.write(LMBDateDisplay.getDisplayableDateAndTime(Calendar.getInstance().getTime(), true).getBytes());
				outputStream.write(10);
				outputStream.write(10);

				// A 50 by 50 bitmap is turned by ImageWrapper into ESC/P image commands, which are
				// appended after the text.
				Bitmap testImg = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);

				ImageWrapper wrapper = new ImageWrapper(testImg, LanguageType.ESCP);
				outputStream.write(wrapper.getImageCommand());

				// The cut command comes last so the paper is cut only after everything above has
				// been printed.
				outputStream.write(EscPos.cutFull().getBytes());
				// The whole page goes into the queue as a single block of data.
				queue.queueData(outputStream.toByteArray());
			} catch (IOException e) {
				LMBLog.exception("IOException", e.getMessage(), e);
			} catch (InvalidRawImageException e) {
				e.printStackTrace();
			}
			printer.print(ConfigurationPrinter.this, queue, new SimplePrinterCallback());
		} else {
            RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.no_printer_found_lt));
		}
	}

	private void removePrinter(final AbstractPrinter printer) {
		// Removal happens only after the user confirms. The printer is disconnected first so that
		// no open connection is left for a device that is no longer stored. The list is then
		// rebuilt, and if exactly one printer remains, the rebuild makes it active.
		YesNoPopup yesNoPopup = new YesNoPopup(this, CommonsCore.getResourceString(R.string.delete_printer_sure));
		yesNoPopup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
			@Override
			public void onPopupValidated(boolean yes) {
				if (yes){

					if (printer.isConnected(ConfigurationPrinter.this)) {
						printer.disconnect(ConfigurationPrinter.this);
					}

					RoverCashConfig.Printer.removePrinterDevice(printer);

					requestConfigurationUpdate();
				}
			}
		});
		yesNoPopup.show();
	}

	/**
	 * Affiche un {@link fr.zalritia.rovercash.tablet.ui.popup.TrackingPopup} de test et de suppression pour une imprimante
	 * @param printer l'imprimante concernée
	 * @param x l'axe X de la position d'affichage
	 * @param y l'axe Y de la position d'affichage
	 */
	private void configurePrinter(final AbstractPrinter printer, final int x, final int y){
		// The test and delete links reuse testPrinter and removePrinter, so they behave exactly
		// like the buttons on the row.
		TrackingPopupLink testPrinterLink = new TrackingPopupLink() {
			@Override
			public void onClick() {
				testPrinter(printer);
			}
		};
		TrackingPopupLink deletePrinterLink = new TrackingPopupLink() {
			@Override
			public void onClick() {
				removePrinter(printer);
			}
		};
		TrackingPopupLine testPrinter = new TrackingPopupLine(CommonsCore.getResourceString(R.string.config_printer_test), getResources().getDrawable(R.drawable.settings), testPrinterLink);
		TrackingPopupLine deletePrinter = new TrackingPopupLine(CommonsCore.getResourceString(R.string.delete), getResources().getDrawable(R.drawable.icon_corbeille_white), deletePrinterLink);
		List<TrackingPopupLine> popupLines = new ArrayList<>(2);
		popupLines.add(testPrinter);
		popupLines.add(deletePrinter);
		TrackingPopup toPopup = new TrackingPopup(popupLines);
		toPopup.alertDialogAt(this, x, y);
	}

	/**
	 * The add button always starts with the choice between a network printer and a Bluetooth
	 * printer.
	 */
	private View.OnClickListener addPrinter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addNewPrinter();
		}
	};

	/**
	 * Disconnects the stored active printer, if there is one, clears the selection, and rebuilds
	 * the list so that every star shows as unselected. If only one printer is stored and isActive
	 * then reports false, the rebuild passes setActive=true and selects and connects it again.
	 */
	private void unselectActivePrinter(ImageView star){
		AbstractPrinter selectedPrinter = RoverCashConfig.Printer.getActivePrinterDevice();
		if (selectedPrinter != null){
			selectedPrinter.disconnect(ConfigurationPrinter.this);
			RoverCashConfig.Printer.unselectActivePrinterDevice();
		}
		requestConfigurationUpdate();
	}

	/**
	 * Blanks the previous active row's status, stores the new active printer, and connects it. On
	 * success the list is rebuilt so the stars and labels match the new selection. The other
	 * callbacks only update this row's label.
	 */
	private void setActivePrinter(final AbstractPrinter printer, final TextView state){
		if (activePrinterState != null) {
			activePrinterState.setText("");
		}
		RoverCashConfig.Printer.setActivePrinterDevice(printer);
		printer.connect(ConfigurationPrinter.this, new PrinterConnectionCallback(){
            @Override
            public void onConnecting(String mDeviceName){
                super.onConnecting(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.connecting));
            }

            @Override
            public void onConnected(String mDeviceName){
                super.onConnected(mDeviceName);
				activePrinterState = state;
				requestConfigurationUpdate();
            }

            @Override
            public void onDisconnected(String mDeviceName){
                super.onDisconnected(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.disconnected));
            }

            @Override
            public void onConnectionFailed(String mDeviceName){
                super.onConnectionFailed(mDeviceName);
                state.setText(CommonsCore.getResourceString(R.string.printer_cannot_connect_lt));
            }
        });

		// The label shows "connecting" as soon as the connection request has been made.
		state.setText(CommonsCore.getResourceString(R.string.connecting));
	}

	/**
	 * Shows a dialog with name, IP address, port and queue fields. If any field is blank, a
	 * message popup appears and the form stays open so the user can finish it. The port text goes
	 * through Integer.parseInt, so it must hold a decimal integer.
	 */
	private void addNewNetworkPrinter(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		View content = getLayoutInflater().inflate(R.layout.popup_add_network_printer, null, false);
		final EditText edtName = ((EditText) content.findViewById(R.id.network_printer_label));
		final EditText edtIpAddress = ((EditText) content.findViewById(R.id.network_printer_ipaddress));
		final EditText edtPort = ((EditText) content.findViewById(R.id.network_printer_port));
		final EditText edtQueue = ((EditText) content.findViewById(R.id.network_printer_queue));
		View cross = content.findViewById(R.id.cross);
		View button = content.findViewById(R.id.button);

		cross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edtName.getText().toString();
				String ipAddress = edtIpAddress.getText().toString();
				String port = edtPort.getText().toString();
				String queue = edtQueue.getText().toString();

				if (StringUtils.isAnyBlank(name, ipAddress, port, queue)){
					MessagePopup popup = new MessagePopup(ConfigurationPrinter.this, CommonsCore.getResourceString(R.string.connect_missing_input));
					popup.show();
				} else {
					handleNewNetworkPrinter(name, ipAddress, Integer.parseInt(port), queue);
					dialog.dismiss();
				}
			}
		});

		dialog.setView(content, 0, 0, 0, 0);
		dialog.show();
	}

	private void handleNewNetworkPrinter(String name, String ipAddress, int port, String queue){
		// New printers are created with the last flag false, the same way Bluetooth printers are
		// created below.
		NetworkPrinter np = new NetworkPrinter(name, ipAddress, port, queue, false);
		// A duplicate is not saved; the user is offered the chance to start adding again.
		// Otherwise the printer is stored and the list rebuilt.
		if (checkPrinterAlreadyAdded(np)){
			printerAlreadyUsed();
		} else {
			RoverCashConfig.Printer.addPrinterDevice(np);
			requestConfigurationUpdate();
		}
	}

	/**
	 * Imprimante déjà ajoutée : propose de relancer l'ajout d'une imprimante
	 */
	private void printerAlreadyUsed() {
		// Yes reopens the printer type choice from the start. No only closes the popup.
		YesNoPopup popup = new YesNoPopup(ConfigurationPrinter.this, CommonsCore.getResourceString(R.string.printer_already_added));
		popup.setOnValidateListener(new YesNoPopup.OnPopupValidatedListener() {
			@Override
			public void onPopupValidated(boolean yes) {
				if (yes){
					addNewPrinter();
				}
			}
		});
		popup.show();
	}

	private void addNewPrinter(){
		// The choice is decided by object identity with btChoice, not by getId, which returns 0
		// for both choices. Anything other than btChoice leads to the network form.
		RadioPopup popup = new RadioPopup(ConfigurationPrinter.this, CommonsCore.getResourceString(R.string.add_new_printer_type_choice));
		popup.addSelectableItem(networkChoice);
		popup.addSelectableItem(btChoice);
		popup.setOnValidateListener(new RadioPopup.OnPopupValidatedListener() {
			@Override
			public void onChoiceDone(Selectable item) {
				if (item == btChoice){
					addNewBluetoothPrinter();
				} else {
					addNewNetworkPrinter();
				}
			}
		});
		popup.show();
	}

	/**
	 * Scans the stored printers and returns true at the first one that isSameAs reports as the
	 * same printer. An empty list returns false.
	 */
	private boolean checkPrinterAlreadyAdded(AbstractPrinter printer){
		List<AbstractPrinter> printers = RoverCashConfig.Printer.getPrinterDevices();
		for (AbstractPrinter item : printers){
			if (printer.isSameAs(item)) return true;
		}
		return false;
	}

	private final Selectable btChoice = new Selectable() {
		@Override
		public long getId() {
			return 0;
		}

		@Override
		public String getLabel() {
			return CommonsCore.getResourceString(R.string.add_new_printer_type_choice_bt);
		}
	};

	private final Selectable networkChoice = new Selectable() {
		@Override
		public long getId() {
			return 0;
		}

		@Override
		public String getLabel() {
			return CommonsCore.getResourceString(R.string.add_new_printer_type_choice_net);
		}
	};

	/**
	 * Wraps a paired device for the radio list. The id is the hash of its hardware address, and
	 * the label is its name. bluetoothPrinterSelected maps the chosen item back to a device by
	 * comparing that same hash.
	 */
	private Selectable btdeviceToSelectableItem(final BluetoothDevice device){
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

	private void addNewBluetoothPrinter(){
		PrinterRadioPopup btPrinterChoice = new PrinterRadioPopup(this, CommonsCore.getResourceString(R.string.choose_printer));
		// The set is captured once and passed to the callback, so the choice is matched against
		// the devices that were actually shown. With no paired devices the popup lists nothing,
		// and only its pairing button leads on.
		final Set<BluetoothDevice> devices = BluetoothUtils.getPairedDevices();
		for (BluetoothDevice device : devices){
			btPrinterChoice.addSelectableItem(btdeviceToSelectableItem(device));
		}

		btPrinterChoice.setOnValidateListener(new PrinterRadioPopup.OnPopupValidatedListener() {
			@Override
			public void onChoiceDone(Selectable item) {
				bluetoothPrinterSelected(devices, item);
			}
		});
		btPrinterChoice.show();
	}

	/**
	 * Rebuilds the printer from the device whose address hash equals the chosen id. If several
	 * match, the last one wins. If none matches, printer stays null and nothing is added.
	 */
	private void bluetoothPrinterSelected(Set<BluetoothDevice> devices, Selectable item){
		BluetoothPrinter printer = null;
		for (BluetoothDevice device : devices){
			if (device.getAddress().hashCode() == item.getId()){
				printer = new BluetoothPrinter(device.getAddress(), device.getName(), false);
			}
		}

		if (printer != null){
			// The same duplicate check and save path as for network printers.
			if (checkPrinterAlreadyAdded(printer)){
				printerAlreadyUsed();
			} else {
				RoverCashConfig.Printer.addPrinterDevice(printer);
				requestConfigurationUpdate();
			}
		}
	}

	/**
	 * Déclanché lors du click du bouton d'ouverture de tiroir caisse
	 */
	private View.OnClickListener openChasier = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Opens the drawer through the active printer. Without one, a popup says that no
			// printer is connected.
			AbstractPrinter printer = RoverCashConfig.Printer.getActivePrinterDevice();
			if (printer != null)
				printer.openChasier();
			else {
				MessagePopup popup = new MessagePopup(ConfigurationPrinter.this, CommonsCore.getResourceString(R.string.printer_not_connected));
				popup.show();
			}
		}
	};

	/**
	 * Déclanché à chaque modification du TextView pour entrer le nombre d'imprimé par défaut
	 */
	private final TextWatcher printerNbWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// A blank field stores nothing, so clearing it keeps the last saved count. Each
			// keystroke stores a value: typing "12" saves 1, then 12. The text must parse as an
			// int.
			if (StringUtils.isNotBlank(printerNb.getText().toString())) {
				new MappingManager().setVariableValue(RoverCashConfig.Variables.PRINT_DEFAUT_NB, Integer.valueOf(printerNb.getText().toString()));
			}
		}
	};

	/**
	 * Déclanché à chaque modification du TextView pour entrer la longueur d'une ligne d'imprimé
	 */
	private final TextWatcher printerLineLengthWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Follows the same rules as the copy count. A blank field is skipped, and each digit
			// typed saves the number formed so far.
			if (StringUtils.isNotBlank(printerLineLength.getText().toString())) {
				new MappingManager().setVariableValue(RoverCashConfig.Variables.PRINTER_LINE_LENGTH, Integer.valueOf(printerLineLength.getText().toString()));
			}
		}
	};

	/**
	 * Déclanché à chaque modification du TextView pour entrer le message positionné à la fin du ticket
	 */
	private final TextWatcher printerEndingMessageWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }

		@Override
		public void afterTextChanged(Editable s) {
			// Saved on every change, with no blank check, so an empty field stores an empty
			// message.
			new MappingManager().setVariableValue(RoverCashConfig.Variables.COMPANY_NOTE, printerEndingMessage.getText().toString());
		}
	};

	/**
	 * Popup de choix de l'appareil Bluetooth à utiliser comme imprimante parmi les appareils appairés
	 */
	public static class PrinterRadioPopup {

		public interface OnPopupValidatedListener {
			void onChoiceDone(Selectable item);
		}

		public interface OnPopupCancelledListener {
			void onPopupCancelled();
		}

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

		private Context context;
		private String message = "";
		private String buttonText = "";
		/**
		 * The order of this list must match the order of the radio buttons, because validation
		 * maps the checked button's position back to an item here.
		 */
		private List<Selectable> selectables = new ArrayList<>(0);

		public PrinterRadioPopup(Context context, String message) {
			this.context = context;
			this.message = message;
		}

		public PrinterRadioPopup(Context context, String message, String buttonText) {
			this.context = context;
			this.message = message;
			this.buttonText = buttonText;
		}

		public PrinterRadioPopup(Context context, String message, List<Selectable> selectables) {
			this.context = context;
			this.message = message;
			// The given list is kept as is, not copied, so addSelectableItem and
			// removeSelectableItem change the caller's list.
			this.selectables = selectables;
		}

		public void setOnCloseListener(OnPopupCancelledListener onPopupCancelled) {
			this.onPopupCancelled = onPopupCancelled;
		}

		public void setOnValidateListener(OnPopupValidatedListener onPopupValidated) {
			this.onPopupValidated = onPopupValidated;
		}

		public void addSelectableItem(Selectable selectable) {
			selectables.add(selectable);
		}

		public void removeSelectableItem(Selectable selectable) {
			selectables.remove(selectable);
		}

		/**
		 * Créé la popup à partir des paramètres fixés en instance et l'affiche
		 */
		public void show() {
			// A new dialog is built on each call from the current message, button text and items.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.popup_btprinter_radio_selectable, null, false);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.setView(view, 0, 0, 0, 0);
			View cross = view.findViewById(R.id.cross);
			TextView message = ((TextView) view.findViewById(R.id.message));
			View pairNewPrinter = view.findViewById(R.id.bt_setting);
			final Button validate = (Button) view.findViewById(R.id.button);
			final RadioGroup container = (RadioGroup) view.findViewById(R.id.selectable_container);
			// Blank values keep the text defined in the layout.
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

			for (Selectable selectable : selectables) {
				container.addView(addSelectableLine(context, selectable));
			}
			// Clears any check so that nothing is preselected. The validate button is made visible
			// on the first check.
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
					// Goes from the checked id to the button view, then to its position in the
					// group. With nothing checked, idx is -1 and the click does nothing. The
					// position is valid for selectables only while the group holds just the
					// buttons added above, in list order.
					int radioButtonID = container.getCheckedRadioButtonId();
					View radioButton = container.findViewById(radioButtonID);
					int idx = container.indexOfChild(radioButton);
					if (idx != -1) {
						onPopupValidated.onChoiceDone(selectables.get(idx));
						alertDialog.dismiss();
					}
				}
			});

			pairNewPrinter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system Bluetooth settings screen through an explicit component.
					// This happens only when context is an Activity, and the dialog is closed so
					// the list can be reopened after pairing. If the component cannot be found,
					// the error is logged and the dialog stays open.
					Intent intent = new Intent();
					ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.bluetooth.BluetoothSettings");
					intent.setComponent(cn);
					try {
						if (context instanceof Activity){
							context.startActivity(intent);
							alertDialog.dismiss();
						}
					} catch (ActivityNotFoundException e) {
						LMBLog.exception("ActivityNotFoundException", e.getMessage(), e);
					}
				}
			});

			// Back and outside taps are ignored. Only the cross, the validate button or the
			// pairing button close the dialog.
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);

			alertDialog.show();
		}

		/**
		 * Builds one unchecked, styled radio button for an item. No id is set here; RadioGroup
		 * assigns one to each child added without an id, and validation reads that id back.
		 */
		private RadioButton addSelectableLine(Context context, Selectable selectable) {
			RadioButton radio = new RadioButton(context);
			LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			radio.setLayoutParams(radioParams);
			radio.setText(selectable.getLabel());
			radio.setTextSize(16);
			radio.setTextColor(context.getResources().getColor(R.color.gris_anthracite));
			radio.setButtonDrawable(R.drawable.btn_radio_selector);
			radio.setChecked(false);

			return radio;
		}
	}

	/**
	 * One instance per checkbox, each bound to its own cash-drawer variable. Every toggle writes
	 * the new state straight into MappingManager.
	 */
	private class OnOpenChasierModeCheckChangedListener implements CompoundButton.OnCheckedChangeListener{

		private RoverCashVariable openChasierMode;

		private OnOpenChasierModeCheckChangedListener(RoverCashVariable openChasierMode){
			this.openChasierMode = openChasierMode;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			new MappingManager().setVariableValue(openChasierMode, isChecked);
		}
	}

	/**
	 * Names ConfigurationMenu as this screen's previous activity for the base class.
	 */
	@Override
	protected Class getPreviousClassActivity() {
		return ConfigurationMenu.class;
	}
}
