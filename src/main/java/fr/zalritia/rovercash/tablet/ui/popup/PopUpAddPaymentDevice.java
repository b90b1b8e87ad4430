/*
 * Activity that registers a Bluetooth Ingenico payment terminal: the user picks one of the paired
 * companion devices in a spinner and types a TPV number. initSpinners reads the paired companions
 * through PclUtilities and maps spinner positions to that list, keeping the selected device in
 * ingenicoBDevice. validate checks both inputs and shows a toast next to the first missing one.
 * Otherwise it stores the number, regenerates the Ingenico config, adds the new device to the
 * configuration and closes. The cross and the back key both go through onBackPressed, which hides
 * the keyboard and finishes.
 */
package fr.zalritia.rovercash.tablet.ui.popup;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.alnolix.pclutilities.PclUtilities;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.config.MappingManager;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.tp.PaymentDevice;
import fr.zalritia.core.tp.ingenico.IngenicoDevice;
import fr.zalritia.core.tp.ingenico.IngenicoUtils;
import fr.zalritia.core.ui.spinners.LMBAdvancedSpinnerAdapter;
import fr.zalritia.core.ui.utils.UiUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.rovercash.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PopUpAddPaymentDevice extends Activity {

    View valider;
    View cross;
    Spinner ingenicoSpinner;
    EditText ingenicoTPV;
    private BluetoothDevice ingenicoBDevice;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_add_payment_device);

        LinearLayout popupIns = (LinearLayout) findViewById(R.id.popup_ins);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The popup box takes a share of the screen: on a 1280 x 800 display it becomes 1066 x 727
        // pixels once the double divisions are truncated.
        popupIns.getLayoutParams().width = (int) (((double) width) / 1.2);
        popupIns.getLayoutParams().height = (int) (((double) height) / 1.1);

        cross = findViewById(R.id.cross);
        valider = findViewById(R.id.valider);
        ingenicoSpinner = (Spinner) findViewById(R.id.ingenico_spinner);
        ingenicoTPV = (EditText) findViewById(R.id.ingenico_tpv);

        cross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        valider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });

        initSpinners();
    }


    private void initSpinners(){
        String dataPath = getApplicationContext().getFilesDir().getAbsolutePath();
        // The file is created empty if it is absent, before PclUtilities is built with the same
        // name; a creation failure is only logged and setup continues.
        File file = new File(dataPath + "/paired_device.txt");
        if (!file.exists()){
            try {
                file.createNewFile();
            } catch (IOException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            }
        }
        PclUtilities pclUtilities = new PclUtilities(CommonsCore.getContext(),getApplicationContext().getPackageName(), "paired_device.txt");

        Set<PclUtilities.BluetoothCompanion> ingenicoDevicesSet;
        // Any exception or a null result yields an empty set, so the spinner then lists no
        // devices.
        try {
            ingenicoDevicesSet = pclUtilities.GetPairedCompanions();
        }
        catch (Exception e){
            ingenicoDevicesSet = new HashSet<>();
        }
        if (ingenicoDevicesSet == null){
            ingenicoDevicesSet = new HashSet<>();
        }

        // Copied into a list to fix one order that is used both for the names shown and for the
        // position lookup below.
        final List<PclUtilities.BluetoothCompanion> ingenicoDevices = new ArrayList<>(ingenicoDevicesSet);


        List<String> deviceNames = new ArrayList<>(ingenicoDevices.size());
        for (PclUtilities.BluetoothCompanion bluetoothCompanion : ingenicoDevices){
            deviceNames.add(bluetoothCompanion.getBluetoothDevice().getName());
        }

        ingenicoSpinner.setAdapter(new LMBAdvancedSpinnerAdapter(CommonsCore.getResourceString(R.string.ingenico_device), CommonsCore.getResourceString(R.string.unselect), deviceNames));
        ingenicoSpinner.setPrompt("Appareils bluetooth");
        ingenicoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is not a device; position p maps to device p - 1, so position 2 picks
                // the second listed device. Selecting 0 leaves the previous choice unchanged.
                if (position > 0) {
                    ingenicoBDevice = ingenicoDevices.get(position - 1).getBluetoothDevice();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void validate(){
        // The checks run in order, so only the first problem is reported: no device, then a blank
        // TPV number.
        if(ingenicoBDevice == null){
            ToastPopup popup = new ToastPopup(CommonsCore.getContext(), CommonsCore.getResourceString(R.string.nothing_selected_in_spinner_bt));
            popup.setToastPosition(UiUtils.getAbsoluteRight(ingenicoSpinner), UiUtils.getAbsoluteBottom(ingenicoSpinner));
            popup.show();
        }
        else if (StringUtils.isBlank(ingenicoTPV.getText().toString())){
            ToastPopup popup = new ToastPopup(CommonsCore.getContext(), CommonsCore.getResourceString(R.string.please_key_tpv_number));
            popup.setToastPosition(UiUtils.getAbsoluteRight(ingenicoTPV), UiUtils.getAbsoluteBottom(ingenicoTPV));
            popup.show();
        }
        else {
            // The untrimmed text is stored; generateICMPConfig is only called after the number has
            // been saved, and the device is built from the selected Bluetooth address and name.
            String tpv = ingenicoTPV.getText().toString();
            MappingManager mappingManager = new MappingManager();
            mappingManager.setVariableValue(RoverCashConfig.Variables.INGENICO_TPV_NUMBER, tpv);
            IngenicoUtils.generateICMPConfig();
            PaymentDevice newPaymentDevice = new IngenicoDevice(ingenicoBDevice.getAddress(), ingenicoBDevice.getName(), false);
            RoverCashConfig.TPV.addPaymentDevice(newPaymentDevice);
            ToastPopup popup = new ToastPopup(CommonsCore.getContext(), CommonsCore.getResourceString(R.string.ingenico_tpv_created));
            popup.setToastPosition(UiUtils.getAbsoluteRight(valider), UiUtils.getAbsoluteBottom(valider));
            popup.show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {

        //hide keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the cross's window token to close the soft keyboard before finishing; finish is
        // called directly in place of the default back handling.
        imm.hideSoftInputFromWindow(cross.getWindowToken(), 0);

        this.finish();
    }

}
