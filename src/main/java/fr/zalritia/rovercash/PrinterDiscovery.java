package fr.zalritia.rovercash;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import fr.zalritia.datas.LMBLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * Classe permettant la détection et l'enregistrement des imprimantes. Cettre classe se sert de l'utilitaire JMDNS et gère un modèle singleton.
 */
public class PrinterDiscovery implements ServiceListener, ServiceTypeListener {

    /**
     * Tag for LMBLog messages: the runtime class name.
     */
    private final String TAG = getClass().getName();

    /**
     * Each entry gets its own JmDNS listener in startDiscovery.
     */
    private static final String[] SERVICE_TYPE = new String[]{
            "_ipp._tcp.local.",
            "_scanner._tcp.local.",
            "_pdl-datastream._tcp.local.",
            "_ipp._tcp.local.",
            "_ipps._tcp.local.",
            "_printer._sub._http._tcp.local.",
            "_cups._sub._ipp._tcp.local.",
            "_universal._sub._ipp._tcp.local."};

    /**
     * Gestionnaire de Jmdns
     */
    private JmDNS jmdns;

    /**
     * Liste des imprimantes disponibles détectées
     */
    private List<Printer> printers;

    /**
     * Multicast lock
     */
    private WifiManager.MulticastLock lock;
    /**
     * Imprimante courante sélectionnée
     */
    private Printer currentPrinter;

    /**
     * Le contexte
     */
    private Context context;

    /**
     * Constructeur privé pour le modèle singleton
     *
     * @param context Le contexte de l'application
     */
    private PrinterDiscovery(Context context) {
        // Kept for the whole lifetime of the singleton, because startDiscovery reads the Wi-Fi
        // service from it later.
        this.context = context;
        printers = new ArrayList<>();
    }

    /**
     * Retourne l'instance unique de cette classe
     *
     * @param context Le contexte de l'application
     * @return L'instance unique de cette classe
     */
    public static PrinterDiscovery getInstance(Context context) {
        // Only the first call's context is kept. Later calls return the same instance until stop()
        // clears it.
        if (printerDiscovery == null) {
            printerDiscovery = new PrinterDiscovery(context);
        }
        return printerDiscovery;
    }

    /**
     * Instance unique
     */
    private static PrinterDiscovery printerDiscovery;

    /**
     * Démarre la discovery
     */
    public void start() {
        (new Thread(new Runnable() {
            // Runs on its own thread because the Wi-Fi query and JmDNS.create do blocking network
            // work.
            public void run() {
                startDiscovery();
            }
        })).start();
    }

    /**
     * Lance l'écoute JmDNS des services d'impression sur l'adresse Wi-Fi locale
     */
    private void startDiscovery() {
        WifiManager wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // WifiInfo gives the IPv4 address with the first octet in the low byte. 0 means no Wi-Fi
        // address, and discovery is then skipped without error.
        int intaddr = wifiInfo.getIpAddress();
        if (intaddr != 0) {
            byte[] byteaddr = new byte[]{(byte) (intaddr & 0xff),
                    (byte) (intaddr >> 8 & 0xff), (byte) (intaddr >> 16 & 0xff),
                    (byte) (intaddr >> 24 & 0xff)};
            try {
                InetAddress addr = InetAddress.getByAddress(byteaddr);
                InetSocketAddress s = new InetSocketAddress(
                        InetAddress.getByAddress(byteaddr), 9100);

                // Android Wi-Fi drops incoming multicast unless a MulticastLock is held, so mDNS
                // replies need this lock. It is taken before JmDNS.create so that early answers
                // are not lost.
                lock = wifiManager.createMulticastLock("PRT LCK");
                // With reference counting, every acquire needs its own release. stop() releases it
                // once.
                lock.setReferenceCounted(true);
                lock.acquire();
                jmdns = JmDNS.create(addr, "myJMDNS");
                for (String service_type : SERVICE_TYPE) {
                    jmdns.addServiceListener(service_type, this);
                }
                jmdns.addServiceTypeListener(this);
                LMBLog.d(TAG, "Listening to Printers");
            } catch (UnknownHostException e) {
                LMBLog.exception("UnknownHostException", e.getMessage(), e);
            } catch (IOException e) {
                LMBLog.exception("IOException", e.getMessage(), e);
            }
        }
    }

    /**
     * Arrête la discovery des imprimantes
     */
    public synchronized void stop() {
        // Each resource is checked separately, so stop() can run when discovery never started or
        // failed halfway.
        if (jmdns != null) {
            jmdns.unregisterAllServices();
            try {
                jmdns.close();
            } catch (IOException e) {
                LMBLog.exception("Exception", e.getMessage(), e);
            } finally {
                // Cleared even when close() fails, so a later stop() does not close it a second
                // time.
                jmdns = null;
            }
        }

        if (lock != null) {
            lock.release();
            lock = null;
        }

        // Drops the singleton, so the next getInstance builds a fresh one with an empty printer
        // list.
        printerDiscovery = null;
    }

    /**
     * Retourne la liste des imprimantes trouvées
     *
     * @return Liste des imprimantes
     */
    public synchronized List getPrinters() {
        // Returns the live list, not a copy. Callers see printers added or removed later by the
        // JmDNS callbacks.
        return printers;
    }

    /**
     * Permet de sélectionner une imprimante comme imprimante courante à utiliser
     *
     * @param printer l'imprimante à sélectionner
     */
    public synchronized void selectPrinter(Printer printer) {
        currentPrinter = printer;
    }

    /**
     * Retourne l'impimante courant sélectionnée ou null
     *
     * @return l'imprimante courant sélectionnée ou null
     */
    public synchronized Printer getCurrentPrinter() {
        return currentPrinter;
    }

    /**
     * Retourne l'imprimante par son nom ou null si introuvable
     *
     * @param name le nom de l'imprimante
     * @return l'imprimante trouvée ou null
     */
    public synchronized Printer getPrinterByName(String name) {
        for (Printer printer : printers) {
            // Matches on the exact name. Returns null if no printer has it.
            if (printer.getName().equals(name)) {
                return printer;
            }
        }
        return null;
    }

    @Override
    public void serviceTypeAdded(ServiceEvent ev) {

        String props = "";
        Enumeration<String> e = ev.getInfo().getPropertyNames();
        while (e.hasMoreElements()) {
            props = "#" + e.nextElement();
        }
        LMBLog.d(TAG, "ServiceTypeAdded 1 : " + ev.getType() + " | " + ev.getInfo().getInet4Addresses()[0] + " | " + ev.getInfo().getHostAddresses()[0] + " | " + props + " | " + ev.getInfo().getNiceTextString() + " |  port:" + ev.getInfo().getPort());

        LMBLog.d(TAG, "ServiceTypeAdded 2 : " + ev.getInfo().getName() + ", port: " + ev.getInfo().getPort() + " address: " + ev.getInfo().getInetAddress());
    }

    @Override
    public void subTypeForServiceTypeAdded(ServiceEvent ev) {
        String props = "";
        Enumeration<String> e = ev.getInfo().getPropertyNames();
        while (e.hasMoreElements()) {
            props = "#" + e.nextElement();
        }
        LMBLog.d(TAG, "SubTypeForServiceTypeAdded 1 : " + ev.getType() + " | " + ev.getInfo().getInet4Addresses()[0] + " | " + ev.getInfo().getHostAddresses()[0] + " | " + props + " | " + ev.getInfo().getNiceTextString() + " |  port:" + ev.getInfo().getPort());

        LMBLog.d(TAG, "SubTypeForServiceTypeAdded 2 : " + ev.getInfo().getName() + ", port: " + ev.getInfo().getPort() + " address: " + ev.getInfo().getInetAddress());
    }

    @Override
    public void serviceResolved(ServiceEvent ev) {

        String props = "";
        Enumeration<String> e = ev.getInfo().getPropertyNames();
        while (e.hasMoreElements()) {
            props = "#" + e.nextElement();
        }
        LMBLog.d(TAG, "Service resolved 1 : " + ev.getType() + " | " + ev.getInfo().getInet4Addresses()[0] + " | " + ev.getInfo().getHostAddresses()[0] + " | " + props + " | " + ev.getInfo().getNiceTextString() + " |  port:" + ev.getInfo().getPort());

        LMBLog.d(TAG, "Service resolved 2 : " + ev.getInfo().getName() + ", port: " + ev.getInfo().getPort() + " address: " + ev.getInfo().getInetAddress());
        // The list is not checked first, so a service resolved again is added again.
        Printer printer = new Printer(ev.getInfo().getName(), ev.getInfo().getInetAddress());
        printers.add(printer);
    }

    @Override
    public void serviceRemoved(ServiceEvent ev) {
        LMBLog.d(TAG, "service removed: " + ev.getName());
        Printer printer = new Printer(ev.getInfo().getName(), ev.getInfo().getInetAddress());
        // Printer.equals compares names only, so this removes the first entry with the same name
        // whatever its address.
        printers.remove(printer);
    }

    @Override
    public void serviceAdded(ServiceEvent ev) {
        String props = "";
        Enumeration<String> e = ev.getInfo().getPropertyNames();
        while (e.hasMoreElements()) {
            props = "#" + e.nextElement();
        }
        LMBLog.d(TAG, "Service added 1 : " + ev.getType() + " | " + ev.getInfo().getInet4Addresses()[0] + " | " + ev.getInfo().getHostAddresses()[0] + " | " + props + " | " + ev.getInfo().getNiceTextString() + " |  port:" + ev.getInfo().getPort());

        LMBLog.d(TAG, "Service added 2, name: " + ev.getName() + ", type: " + ev.getType());
        // Only asks JmDNS to resolve, with a 1 ms timeout. The address comes back later through
        // serviceResolved, which fills the list.
        jmdns.requestServiceInfo(ev.getType(), ev.getName(), 1L);
    }

    /**
     * @class Printer Classe associée à une imprimante
     */
    public class Printer {

        private String name;
        private InetAddress address;

        /**
         * Constructeur de base
         *
         * @param name    Le nom de l'imprimante
         * @param address L'adresse InetAddress associée
         */
        public Printer(String name, InetAddress address) {
            this.name = name;
            this.address = address;
        }

        /**
         * Retourne le nom de l'imprimante
         *
         * @return le nom de l'imprimante
         */
        public String getName() {
            return name;
        }

        /**
         * Permet de changer le nom de l'imprimante
         *
         * @param name Le nom de l'imprimante
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * Retourne l'adresse de l'imprimante
         *
         * @return l'adresse InetAddress de l'imprimante
         */
        public InetAddress getAddress() {
            return address;
        }

        /**
         * Permet de définir l'adresse de l'imprimante
         *
         * @param address L'adresse InetAddress de l'imprimante
         */
        public void setAddress(InetAddress address) {
            this.address = address;
        }

        /**
         * Equality uses the name alone. The address is ignored, which lets a rebuilt Printer in
         * serviceRemoved match the stored one.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Printer) {
                Printer printer = (Printer) o;
                if (printer.name.equals(name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
