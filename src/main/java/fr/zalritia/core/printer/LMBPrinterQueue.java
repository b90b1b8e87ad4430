/*
 * Holds raw command blocks waiting to be printed and drains them through a PrinterService. Items
 * are removed from index 0 as they are sent, so each item is sent at most once. printAll drains
 * everything in one synchronized recursive pass after reversing the order. printeFisrtInQueue
 * sends one item per call and lets the caller pace the rest.
 */
package fr.zalritia.core.printer;

import android.content.Context;

import fr.zalritia.core.printer.callback.PrinterCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LMBPrinterQueue {

    private List<Printable> queue;

    public LMBPrinterQueue(){
        // Each single add, remove or isEmpty call is synchronized on the list; the two sending
        // methods additionally lock this queue object.
        queue = Collections.synchronizedList(new ArrayList<>(0));
    }

    public void queueData(final byte[] data){
        queue.add(new Printable() {
            @Override
            public byte[] getRawCmds() {
                return data;
            }
        });
    }

    public void revertQueue(){
        Collections.reverse(queue);
    }

    public void clearQueue(){
        queue = Collections.synchronizedList(new ArrayList<>(0));
    }

    public void queueTicket(TicketWrapper ticket){
        queue.add(ticket);
    }

    public void queueTicket(Printable printable){
        queue.add(printable);
    }

    public void unqueueTicket(Printable printable){
        queue.remove(printable);
    }

    public boolean hasEmptyQueue(){
        return queue == null || queue.isEmpty();
    }

    protected void printAll(final Context context, final PrinterCallback callback, PrinterService service, final AbstractPrinter printer, Object... params){
        // The reversal happens before any check, so it also applies when nothing is sent. With A,
        // B, C queued, the print order is C, B, A, and a not-connected call leaves the list stored
        // as C, B, A.
        revertQueue();
        if (printer.isConnectionPersistent(context) && !printer.isConnected(context)) {
            callback.onPrinterNotConnected(context, service, printer);
        }
        else if (!hasEmptyQueue()) {
            callback.onBeginToPrint(context, service, printer);
            chainedPrint(context, callback, service, printer, params);
        } else {
            callback.onNothingToPrint(context, service, printer);
        }
    }

    /**
     * Imprime le premier élément de la queue et indique s'il en reste d'autres.
     */
    public synchronized boolean printeFisrtInQueue(Context context, final PrinterCallback callback, PrinterService service, AbstractPrinter printer, Object... params){
        boolean hasNext = false;
        if(!hasEmptyQueue()) {
            // The item is removed before it is sent, so if the send throws, that item is gone and
            // is not retried.
            Printable ticket = queue.remove(0);
            service.print(printer, ticket.getRawCmds(), params);
            if(hasEmptyQueue()) {
                callback.onPrintingAllFinished(context, service, printer);
            } else {
                hasNext = true;
            }
        }
        return hasNext;
    }

    /**
     * Permet de lancer l'impression a la suite des elements placés dans la queue.
     */
    private synchronized void chainedPrint(Context context, final PrinterCallback callback, PrinterService service, AbstractPrinter printer, Object... params){
        if(!hasEmptyQueue()) {
            Printable ticket = queue.remove(0);
            service.print(printer, ticket.getRawCmds(), params);
            chainedPrint(context, callback, service, printer, params);
            if(hasEmptyQueue()) {
                callback.onPrintingAllFinished(context, service, printer);
            }
        }
    }
}
