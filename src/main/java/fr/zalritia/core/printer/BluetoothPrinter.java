/*
 * Describes a printer reached over Bluetooth, identified by its MAC address, and ties it to the
 * shared PrinterBluetoothService singleton. Connecting, checking and disconnecting all go through
 * that singleton, and connect stops any link it already holds before opening a new one. Printing
 * proceeds only when the singleton's current device has this MAC; otherwise the callback is told
 * the printer is not connected. toJSONObject and fromJSONObject round-trip the MAC, name and
 * active flag.
 */
package fr.zalritia.core.printer;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.core.printer.callback.PrinterCallback;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPrinter extends AbstractPrinter {

    public static final String MAC_ADDRESS = "mac_address";
    private String mMacAddress;
    public static final String DEVICE_NAME = "device_name";
    private String mDeviceName;
    private BluetoothDevice mDevice;
    private boolean active;

    public BluetoothPrinter(String macAddress, String deviceName, boolean active) {
        mMacAddress = macAddress;
        mDeviceName = deviceName;
        this.active = active;
        // The device is looked up among paired devices by name, not by MAC, and only once, here. A
        // printer renamed or paired later keeps the result of this lookup.
        mDevice = BluetoothUtils.getPairedDeviceByName(deviceName);
    }

    @Override
    public String toString() {
        return mDeviceName;
    }

    public BluetoothDevice getBTDevice() {
        return mDevice;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    @Override
    public boolean isSameAs(AbstractPrinter printer) {
        boolean res = false;
        if(printer instanceof BluetoothPrinter) {
            BluetoothPrinter btprinter = (BluetoothPrinter) printer;
            // Matches on MAC address ignoring case, so AA:BB and aa:bb count as the same printer;
            // name and active flag are ignored.
            res = StringUtils.equalsIgnoreCase(btprinter.getMacAddress(), mMacAddress);
        }
        return res;
    }

    @Override
    public String getDisplayableName() {
        return getDeviceName();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObjectParcelable();
        try {
            object.put(PRINTER_TYPE, Type.TYPE_BT);
            object.put(MAC_ADDRESS, mMacAddress);
            object.put(DEVICE_NAME, mDeviceName);
            object.put(ACTIVATED, active);
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return object;
    }

    /**
     * Logs and returns null when any of the three keys is missing or of the wrong type; the
     * printer type key is not read.
     */
    public static BluetoothPrinter fromJSONObject(JSONObject object) {
        BluetoothPrinter btPrinter = null;
        try {
            String macAddress = object.getString(MAC_ADDRESS);
            String deviceName = object.getString(DEVICE_NAME);
            boolean active = object.getBoolean(ACTIVATED);
            btPrinter = new BluetoothPrinter(macAddress, deviceName, active);
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return btPrinter;
    }

    @Override
    public boolean equals(Object obj) {
        boolean res = false;
        if(obj instanceof BluetoothPrinter){
            BluetoothPrinter printer = (BluetoothPrinter) obj;
            // Unlike isSameAs, this comparison is case-sensitive; objects of another class fall
            // back to Object identity.
            res = StringUtils.equals(mMacAddress, printer.getMacAddress());
        }else{
            res = super.equals(obj);
        }
        return res;
    }

    @Override
    public boolean isConnectionPersistent(Context context) {
        return true;
    }

    @Override
    public void connect(Context context, PrinterConnectionCallback callback, Object... params) {
        PrinterBluetoothService btService = PrinterBluetoothService.getInstance();
        if (btService.isConnected()) {
            btService.stop();
        }
        // The listener sits on the static handler shared by the singleton, so it replaces whatever
        // listener an earlier connect registered.
        PrinterBluetoothService.setOnBluetoothConnectedListener(callback);
        btService.connect(mDevice, true);
    }

    @Override
    public boolean isConnected(Context context) {
        PrinterBluetoothService btService = PrinterBluetoothService.getInstance();
        return btService.isConnected(this);
    }

    @Override
    public boolean disconnect(Context context) {
        boolean res = false;
        PrinterBluetoothService btService = PrinterBluetoothService.getInstance();
        // Returns false and leaves the link alone when the singleton is connected to a different
        // device.
        if (btService.isConnected(this)) {
            btService.stop();
            res = true;
        }
        return res;
    }

    @Override
    public PrinterService getPrinterService() {
        return PrinterBluetoothService.getInstance();
    }

    @Override
    public void print(Context context, LMBPrinterQueue queue, PrinterCallback callback, Object... params) {
        PrinterBluetoothService btService = PrinterBluetoothService.getInstance();
        LMBLog.i(getClass().getSimpleName(), "Print order received");
        // printAll reverses the queue and then sends each item through btService, so the last
        // queued item prints first.
        if (btService.isConnected(this)) {
            queue.printAll(context, callback, btService, this, params);
        } else {
            callback.onPrinterNotConnected(context, btService, this);
        }
    }

}
