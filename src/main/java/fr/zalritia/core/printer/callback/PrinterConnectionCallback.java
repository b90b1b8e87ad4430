/*
 * Turns Bluetooth connection events for a device into info messages on the shared message service.
 * Each message is built from a string resource followed by the device name.
 */
package fr.zalritia.core.printer.callback;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.bluetooth.OnBluetoothConnectedListener;
import fr.zalritia.core.internal.RoverCashMessageService;

import org.apache.commons.lang3.StringUtils;

public class PrinterConnectionCallback implements OnBluetoothConnectedListener {

    @Override
    public void onConnecting(String mDeviceName) {
        RoverCashMessageService.getInstance().postInfo(
                buildNotificationMessage(R.string.connecting_to, mDeviceName),
                RoverCashMessageService.ImportanceLevel.LOW);
    }

    @Override
    public void onConnected(String mDeviceName) {
        RoverCashMessageService.getInstance().postInfo(
                buildNotificationMessage(R.string.printer_connected, mDeviceName),
                RoverCashMessageService.ImportanceLevel.LOW);
    }

    @Override
    public void onDisconnected(String mDeviceName) {
        // Unlike the connecting and connected events, this posts without an importance level, as
        // does the connection-failed event.
        RoverCashMessageService.getInstance().postInfo(buildNotificationMessage(R.string.printer_disconnected, mDeviceName));
    }

    @Override
    public void onConnectionFailed(String mDeviceName) {
        RoverCashMessageService.getInstance().postInfo(buildNotificationMessage(R.string.printer_cannot_connect, mDeviceName));
    }

    private static String buildNotificationMessage(int stringId, String deviceName){
        String msg = CommonsCore.getResourceString(stringId);
        // The device name is added only when the resource text is not blank. For example,
        // "Connected" and "Printer1" give "Connected : Printer1", while blank text is returned
        // unchanged.
        if(StringUtils.isNotBlank(msg)){
            msg += " : " + deviceName;
        }
        return msg;
    }
}
