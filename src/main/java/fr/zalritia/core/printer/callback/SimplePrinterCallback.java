/*
 * Implements the print-run callbacks by posting an info message when printing begins and when a
 * printer cannot connect. It does nothing when there is nothing to print or when all printing has
 * finished.
 */
package fr.zalritia.core.printer.callback;

import android.content.Context;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.R;
import fr.zalritia.core.internal.RoverCashMessageService;
import fr.zalritia.core.printer.AbstractPrinter;
import fr.zalritia.core.printer.PrinterService;

public class SimplePrinterCallback implements PrinterCallback {

    @Override
    public void onBeginToPrint(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter) {
        // The message is the resource text, a single space, then the printer's displayable name.
        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.printing_msg_service) + " " + dédicacedPrinter.getDisplayableName());
    }

    @Override
    public void onPrinterNotConnected(Context context, PrinterService printerService, AbstractPrinter printingAdapter) {
        // This uses the same " : " separator as the Bluetooth connection messages, with the
        // printer's displayable name.
        RoverCashMessageService.getInstance().postInfo(CommonsCore.getResourceString(R.string.printer_cannot_connect) + " : " + printingAdapter.getDisplayableName());
    }

    /**
     * This callback and onPrintingAllFinished post nothing.
     */
    @Override
    public void onNothingToPrint(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter) {
    }

    @Override
    public void onPrintingAllFinished(Context context, PrinterService printerService, AbstractPrinter dédicacedPrinter) {
    }
}
