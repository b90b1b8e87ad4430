/*
 * Base for payment devices: keeps a device's MAC address, name, kind and active flag, and looks up
 * the paired Bluetooth device by name once at construction. The constructor ends by calling
 * instanciate(), so a subclass's setup runs before that subclass's own constructor body and field
 * initializers. Subclasses supply the PayableWith lifecycle operations and the initialisation-date
 * bookkeeping. toJSONObject turns the common fields into a JSON object.
 */
package fr.zalritia.core.tp;

import android.bluetooth.BluetoothDevice;

import fr.zalritia.core.bluetooth.BluetoothUtils;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PaymentDevice implements PayableWith {

    /**
     * Keys of the object built by toJSONObject.
     */
    public static final String DEVICE_NAME = "device_name";
    public static final String MAC_ADDRESS = "mac_address";
    public static final String DEVICE_TYPE = "device_type";
    public static final String ACTIVATED = "activated";

    private String mMacAddress;
    private String mDeviceName;
    private PaymentDeviceType mType;
    /**
     * Set from mustConnected at construction and changeable through setActif; written under the
     * activated key.
     */
    private boolean actif;
    private BluetoothDevice mDevice;

    public PaymentDevice(String macAddress, String deviceName, PaymentDeviceType type, boolean mustConnected){
        mMacAddress = macAddress;
        mDeviceName = deviceName;
        mType = type;
        actif = mustConnected;
        // The lookup uses the device name, not mMacAddress.
        mDevice = BluetoothUtils.getPairedDeviceByName(mDeviceName);
        instanciate();
    }

    public abstract Date getLastInitialisationDate();

    public abstract void setLastInitialisationDateToNow();

    public abstract boolean initialisationNeeded();

    public abstract boolean needInstanciation();

    public abstract String[] getTechnicalInfos();

    public boolean isActif() {
        return actif;
    }

    public void setActif(boolean actif) {
        this.actif = actif;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public PaymentDeviceType getPaymentDeviceType() {
        return mType;
    }

    /**
     * A JSONException is logged, and the object is returned holding the keys put before it.
     * device_type holds the lowercase name from PaymentDeviceType.getTypeName.
     */
    public final JSONObject toJSONObject(){
        JSONObject result = new JSONObjectParcelable();
        try {
            result.put(DEVICE_NAME, getDeviceName());
            result.put(MAC_ADDRESS, getMacAddress());
            result.put(DEVICE_TYPE, PaymentDeviceType.getTypeName(getPaymentDeviceType()));
            result.put(ACTIVATED, isActif());
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return result;
    }
}
