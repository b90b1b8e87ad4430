/*
 * Declares four notifications a print run sends to a listener. Each one receives the Android
 * context, the print service and the printer involved.
 */
package fr.zalritia.core.printer.callback;

import android.content.Context;

import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.PrinterService;

public interface PrinterCallback {
    public void onBeginToPrint(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter);
    public void onPrinterNotConnected(Context context, PrinterService printerService, AbstractPrinter printingAdapter);
    public void onNothingToPrint(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter);
    public void onPrintingAllFinished(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter);
}
