/*
 * Defines the printer-backend contract: printing formatted bytes, connecting with a callback,
 * checking connection state and disconnecting, typed by printer subclass.
 */
package fr.zalritia.core.printer;

import fr.zalritia.core.printer.callback.PrinterConnectionCallback;

public interface PrinterService<T extends AbstractPrinter> {

    void print(T dataToPrint, byte[] formatedDatas, Object... params);
    void connect(PrinterConnectionCallback callback, T dataToConnect, Object... params);
    boolean isConnected(T dataToTest) ;
    boolean disconnect(T dataToDisconnect) ;

}
