/*
 * Looks up bonded Bluetooth devices through the default adapter, and finds one of them by exact
 * name.
 */
package fr.zalritia.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BluetoothUtils {
    public static Set<BluetoothDevice> getPairedDevices(){
        Set<BluetoothDevice> mDevices = new HashSet<>(0);
        BluetoothAdapter mAdapter =
                BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, and in that case the
        // preset empty set is returned.
        if(mAdapter != null){
            mDevices = mAdapter.getBondedDevices();
        }
        return mDevices;

    }

    /**
     * Scans the bonded set and returns the first device whose name equals mDeviceName, or null if
     * none does; StringUtils.equals treats two nulls as equal.
     */
    public static BluetoothDevice getPairedDeviceByName(String mDeviceName){
        Iterator<BluetoothDevice> devices = getPairedDevices().iterator();
        while(devices.hasNext()){
            BluetoothDevice device = devices.next();
            if (StringUtils.equals(device.getName(), mDeviceName)) {
                return device;
            }
        }
        return null;
    }
}
