/*
 * Describes a printer reached over the network by host, port and a named queue, with no lasting
 * connection. Each connect, print and openChasier builds a fresh PrinterNetworkService, sets its
 * host and port, and passes mQueue as the first extra parameter, so nothing is shared between
 * calls. Printing paces the LMBPrinterQueue itself, one item per printeFisrtInQueue call. The JSON
 * form stores all five fields under the key constants declared next to them.
 */
package fr.zalritia.core.printer;

import android.content.Context;

import fr.zalritia.core.printer.callback.PrinterCallback;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.datas.LMBLog;
import fr.zalritia.datas.json.parcelable.JSONObjectParcelable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkPrinter extends AbstractPrinter {

    public static final String NAME = "name";
    private String mName;
    public static final String IP_ADDRESS = "ip_address";
    private String mIpAddress;
    public static final String PORT = "port";
    private int mPort;
    public static final String QUEUE = "queue";
    private String mQueue;
    private boolean active;

    public NetworkPrinter(String name, String ipAddress, int port, String queue, boolean active) {
        this.mName = name;
        this.mIpAddress = ipAddress;
        mPort = port;
        mQueue = queue;
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return mName;
    }

    public String getQueue() {
        return mQueue;
    }

    @Override
    public String toString() {
        return mName;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObjectParcelable();
        try {
            object.put(PRINTER_TYPE, Type.TYPE_NETWORK);
            object.put(NAME, mName);
            object.put(IP_ADDRESS, mIpAddress);
            object.put(PORT, mPort);
            object.put(QUEUE, mQueue);
            object.put(ACTIVATED, active);
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return object;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Logs and returns null if any of the five keys is missing or has the wrong type, for example
     * a port stored as a non-numeric string.
     */
    public static NetworkPrinter fromJSONObject(JSONObject object) {
        NetworkPrinter networkPrinter = null;
        try {
            String name = object.getString(NAME);
            String ipAddress = object.getString(IP_ADDRESS);
            int port = object.getInt(PORT);
            String queue = object.getString(QUEUE);
            boolean active = object.getBoolean(ACTIVATED);
            networkPrinter = new NetworkPrinter(name, ipAddress, port, queue, active);
        } catch (JSONException e) {
            LMBLog.exception("Exception", e.getMessage(), e);
        }
        return networkPrinter;
    }

    @Override
    public String getDisplayableName() {
        // A name made only of spaces counts as blank, so such a printer is shown by its IP
        // address.
        return StringUtils.isNotBlank(mName) ? mName : mIpAddress;
    }

    @Override
    public boolean isSameAs(AbstractPrinter printer) {
        boolean res = false;
        if(printer instanceof NetworkPrinter){
            NetworkPrinter netPrinter = (NetworkPrinter) printer;
            // Two printers match when both IP address and queue match, ignoring case. Name and
            // port are not compared, so the same host and queue on another port still count as the
            // same printer.
            res = StringUtils.equalsIgnoreCase(netPrinter.mIpAddress, mIpAddress);
            res = res && StringUtils.equalsIgnoreCase(netPrinter.mQueue, mQueue);
        }
        return res;
    }

    @Override
    public boolean isConnectionPersistent(Context context) {
        // Being non-persistent means LMBPrinterQueue.printAll skips its connection check for this
        // printer.
        return false;
    }

    @Override
    public PrinterService getPrinterService() {
        // Returns a new service with no host or port set; the methods here that send data build
        // and configure their own instead.
        return new PrinterNetworkService();
    }

    @Override
    public void connect(Context context, PrinterConnectionCallback callback, Object... params) {
        PrinterNetworkService netservice = new PrinterNetworkService();
        netservice.setHost(mIpAddress);
        netservice.setPort(mPort);
        netservice.connect(callback, this, mQueue, params);
    }

    @Override
    public boolean isConnected(Context context) {
        // Always false, as is disconnect, since each call works through its own short-lived
        // service and there is no link to report or close.
        return false;
    }

    @Override
    public boolean disconnect(Context context) {
        return false;
    }

    /**
     * Sends items in queued order, to this printer's queue as connect does, with a 2000 ms pause
     * between them, on the calling thread: three items take at least 4 s. An empty queue triggers
     * no callback, and an interrupt is only logged before the loop goes on.
     */
    @Override
    public void print(Context context, LMBPrinterQueue queue, PrinterCallback callback, Object... params) {
        PrinterNetworkService networkService = new PrinterNetworkService();
        networkService.setHost(mIpAddress);
        networkService.setPort(mPort);
        LMBLog.i(getClass().getSimpleName(), "Print order received");
        // The first item goes out with no pause before it. When this call empties the queue, it
        // has already fired onPrintingAllFinished and returns false, so the loop never runs.
        boolean hasNext = queue.printeFisrtInQueue(context, callback, networkService, this, mQueue, params);
        while(hasNext) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            hasNext = queue.printeFisrtInQueue(context, callback, networkService, this, mQueue, params);
        }
    }

    @Override
    public void openChasier() {
        PrinterNetworkService networkService = new PrinterNetworkService();
        networkService.setHost(mIpAddress);
        networkService.setPort(mPort);
        // Parameter order matches connect and print: mQueue first, then a fresh
        // SimplePrinterCallback.
        openChasier(networkService, mQueue, new SimplePrinterCallback());
    }

}
