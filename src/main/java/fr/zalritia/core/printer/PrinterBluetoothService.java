/*
 * Bluetooth link used by each BluetoothPrinter, kept as a lazily created singleton built on the
 * application context from CommonsCore. The handler is static, so a connection listener can be set
 * before the instance exists and is shared by every connect.
 */
package fr.zalritia.core.printer;

import android.content.Context;
import android.os.Handler;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.bluetooth.BluetoothService;
import fr.zalritia.core.bluetooth.BluetoothServiceHandler;
import fr.zalritia.core.bluetooth.OnBluetoothConnectedListener;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;

import org.apache.commons.lang3.StringUtils;

public class PrinterBluetoothService extends BluetoothService implements PrinterService<BluetoothPrinter> {

    private static PrinterBluetoothService mService;
    private static BluetoothServiceHandler mHandler = new BluetoothServiceHandler();

    private PrinterBluetoothService(Context context, Handler handler) {
        super(context, handler);
    }

    public static void setOnBluetoothConnectedListener(OnBluetoothConnectedListener onBluetoothConnectedListener) {
        mHandler.setOnBluetoothConnectedListener(onBluetoothConnectedListener);
    }

    public static PrinterBluetoothService getInstance() {
        if (mService == null) {
            mService = new PrinterBluetoothService(CommonsCore.getContext(), mHandler);
        }
        return mService;
    }

    @Override
    public void connect(PrinterConnectionCallback callback, BluetoothPrinter printer, Object... params) {
        // The callback and params are not used; the listener comes from
        // setOnBluetoothConnectedListener, and any current link is stopped first.
        if (isConnected()) {
            stop();
        }
        connect(printer.getBTDevice(), true);
    }

    @Override
    public boolean isConnected(BluetoothPrinter printer) {
        // The null check on the current device keeps a connected state with no recorded device
        // from throwing.
        return isConnected() && getCurrentDevice() != null && StringUtils.equalsIgnoreCase(getCurrentDevice().getAddress(), printer.getMacAddress());
    }

    @Override
    public boolean disconnect(BluetoothPrinter printer) {
        if (isConnected(printer)) {
            stop();
        }
        return true;
    }

    @Override
    public void print(BluetoothPrinter printer, byte[] data, Object... params) {
        // Data for a printer that is not the connected one is dropped without notice.
        if(isConnected(printer)) {
            write(data);
        }
    }
}
