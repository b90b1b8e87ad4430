/*
 * Contract for printer kinds: connection handling plus printing a whole LMBPrinterQueue, reporting
 * progress and failures through the given callback.
 */
package fr.zalritia.core.printer;

import android.content.Context;

import fr.zalritia.core.printer.callback.PrinterCallback;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;

public interface Printer {

    boolean isConnectionPersistent(Context context);

    void connect(Context context, PrinterConnectionCallback callback, Object... params);

    boolean isConnected(Context context);

    boolean disconnect(Context context);

    void print(Context context, LMBPrinterQueue queue, PrinterCallback printerCallback, Object... params);

}
