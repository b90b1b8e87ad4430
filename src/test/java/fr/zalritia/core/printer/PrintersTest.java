/*
 * Prints through the till's printer classes onto a local ReceiptPrinter that records each job's
 * bytes and queue name. Before each test, the demo database and profile are loaded, the first demo
 * seller and the first till are made current, and the receiving device is opened; after each test
 * it is closed and the query queue stopped. Network printers are added and made active through
 * RoverCashConfig at the device's port. The tests cover connecting, a test page and the drawer, a
 * refused connection, a sale printed in copies with a card ticket, a till count report, and a
 * Bluetooth printer that prints only once connected.
 */
package fr.zalritia.core.printer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.os.Looper;

import fr.zalritia.core.CommonsCore;
import fr.zalritia.core.QueryQueue;
import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.core.database.DemoDatabase;
import fr.zalritia.core.database.UIFront;
import fr.zalritia.core.database.query.LMBSimpleSelect;
import fr.zalritia.core.holder.ListCaissesHolder;
import fr.zalritia.core.model.LMBCaisse;
import fr.zalritia.core.model.LMBCaisseControle;
import fr.zalritia.core.model.LMBClient;
import fr.zalritia.core.model.LMBPayments;
import fr.zalritia.core.model.document.LMBVente;
import fr.zalritia.core.printer.callback.PrinterConnectionCallback;
import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.printer.pdl.EscPos;
import fr.zalritia.datas.holder.ListVendeursHolder;
import fr.zalritia.datas.model.LMArticle;
import fr.zalritia.datas.model.LMVendeur;
import fr.zalritia.datas.model.payment.LMCard;
import fr.zalritia.datas.model.payment.LMEspeces;
import fr.zalritia.datas.profile.RoverCashProfile;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printer.ReceiptPrinter;

/**
 * K2, D1/D2's and H1's printing on the demo profile: a network printer added with this machine's
 * address and the port of the printer stand-in, which keeps the ESC/POS bytes of each job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintersTest {

    private Application app;
    /**
     * The receiving device. It is opened with port 0 and the real port is read back with
     * getPort(), so tests use that port and never hard-code one.
     */
    private ReceiptPrinter device;
    private LMVendeur vendeur;

    /** What a connection callback is told. */
    static class Recorder extends PrinterConnectionCallback {
        /**
         * Polled from the test thread while the callbacks add to it, so the list is a thread-safe
         * copy-on-write one.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onConnected(String name) {
            events.add("connected " + name);
        }

        @Override
        public void onConnectionFailed(String name) {
            events.add("failed " + name);
        }
    }

    @Before
    public void demoProfileAndPrinter() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CommonsCore.setContext(app);
        DemoDatabase.setLMBContext(app);
        DemoDatabase.replace();
        RoverCashConfig.Profiles.setProfileActive(RoverCashProfile.DEMO_PROFILE);
        QueryQueue.start();
        List<LMVendeur> vendeurs = UIFront.getListOf(new LMBSimpleSelect<>(LMVendeur.class));
        ListVendeursHolder.getInstance().setList(vendeurs);
        // Which seller and till are current is held by these singletons, and the sale and report
        // code below reads it from them.
        vendeur = vendeurs.get(0);
        ListVendeursHolder.getInstance().setCurrentId(vendeur.getKeyValue());
        List<LMBCaisse> caisses = UIFront.getListOf(new LMBSimpleSelect<>(LMBCaisse.class));
        ListCaissesHolder.getInstance().setList(caisses);
        ListCaissesHolder.getInstance().setCurrentId(caisses.get(0).getKeyValue());
        device = ReceiptPrinter.onNetwork(0);
    }

    @After
    public void tearDown() throws Exception {
        device.close();
        QueryQueue.stop();
    }

    /**
     * Idles the main looper and sleeps 10 ms for up to 500 rounds, stopping at the first recorded
     * event. On a timeout it returns without error, and the caller's events.get(0) then fails with
     * an index error.
     */
    private static void idleUntil(Recorder recorder) throws InterruptedException {
        for (int i = 0; i < 500 && recorder.events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Two equal NetworkPrinter instances go to addPrinterDevice and setActivePrinterDevice. The
     * printer returned is the one the config reports as active, so the tests act on the config's
     * own object. The "raw" queue name is what the device later reports for every job.
     */
    private AbstractPrinter addActivePrinter(int port) {
        RoverCashConfig.Printer.addPrinterDevice(new NetworkPrinter("Comptoir", "127.0.0.1", port, "raw", false));
        RoverCashConfig.Printer.setActivePrinterDevice(new NetworkPrinter("Comptoir", "127.0.0.1", port, "raw", false));
        return RoverCashConfig.Printer.getActivePrinterDevice();
    }

    @Test
    public void networkPrinterAddedPrintsTheTestPageAndOpensTheDrawer() throws Exception {
        AbstractPrinter printer = addActivePrinter(device.getPort());
        assertEquals("Comptoir", printer.getDisplayableName());
        Recorder recorder = new Recorder();
        printer.connect(app, recorder);
        idleUntil(recorder);
        assertEquals("connected Comptoir", recorder.events.get(0));

        // Built from the EscPos helpers and the platform charset. The exact same bytes must arrive
        // at the device, which shows the network printer forwards queued data without changing it.
        byte[] testPage = (EscPos.textLeft() + "Imprimante : Comptoir\n" + EscPos.cutFull()).getBytes();
        LMBPrinterQueue queue = new LMBPrinterQueue();
        queue.queueData(testPage);
        printer.print(app, queue, new SimplePrinterCallback());
        // Waits for the first job with a timeout of 10000. Jobs are listed in arrival order, so
        // get(0) is this test page.
        assertTrue(device.awaitJobs(1, 10000));
        assertArrayEquals(testPage, device.getJobs().get(0));
        assertEquals("raw", device.getQueues().get(0));

        // Opening the drawer is sent as a job of its own, so it is job 1 and it goes to the same
        // queue.
        printer.openChasier();
        assertTrue(device.awaitJobs(2, 10000));
        // ESC @, then a pulse on pin 0 of 70 ms
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 'p', 0, 70, 70}, device.getJobs().get(1));
        assertEquals("raw", device.getQueues().get(1));
    }

    @Test
    public void aPrinterThatDoesNotAnswerIsReportedUnreachable() throws Exception {
        // The port is kept before the device is closed, so the printer is pointed at a port where
        // nothing listens anymore and its connection must fail.
        int port = device.getPort();
        device.close();
        Recorder recorder = new Recorder();
        addActivePrinter(port).connect(app, recorder);
        idleUntil(recorder);
        assertEquals("failed Comptoir", recorder.events.get(0));
    }

    /**
     * This helper is like the sale test's article builder, with every article at TVA20 and a free
     * label so the receipt can be searched for it.
     */
    private static LMArticle article(long id, String lib, String price) {
        LMArticle article = new LMArticle();
        article.setData("id_article", id);
        article.setData("lib", lib);
        article.setData("pu_ttc", price);
        article.setData("liste_taxes_vente", "[{\"ref_taxe\":\"TVA20\",\"mt_taxe\":\"0.00\"}]");
        return article;
    }

    @Test
    public void aValidatedSaleIsPrintedInCopies() throws Exception {
        List<LMBClient> clients = UIFront.getListOf(new LMBSimpleSelect<>(LMBClient.class));
        LMBClient client = clients.get(0);
        // The sale is built with a client, the current seller and the current time, so the receipt
        // carries the client's full name.
        LMBVente sale = new LMBVente(client, vendeur, Calendar.getInstance().getTime());
        sale.addDocLineStdImpl(article(1, "Comte affine", "6.00"), 2f);
        sale.addDocLineStdImpl(article(2, "Pain de campagne", "3.00"), 1f);
        // Pending updates queued by the two added lines are run before payments are added.
        QueryQueue.drain();
        sale.getPayments().addPayMeth(new LMEspeces(new BigDecimal("10.00")));
        // the card payment keeps the terminal's customer ticket and the signature taken for it
        LMCard card = new LMCard(new BigDecimal("5.00"));
        HashMap<String, Object> extras = new HashMap<>();
        extras.put(LMCard.TICKET_CLIENT, "CARTE BANCAIRE\nMONTANT 5,00 EUR\nSIGNATURE DU PORTEUR\n");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        extras.put(LMCard.TICKET_SIGNATURE, Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        card.setExtras(extras);
        sale.getPayments().addPayMeth(card);
        // The sale is validated before its documents are built, since the receipt code below works
        // on a finished sale.
        sale.setValidated();

        LMBPrinterQueue queue = new LMBPrinterQueue();
        // The card's extra tickets are queued first, so job 0 is the card ticket and jobs 1 and 2
        // are the two receipt copies.
        for (TicketWrapper ticket : ((LMBPayments) sale.getPayments()).getReglementsExtraGIETickets()) {
            queue.queueTicket(ticket);
        }
        // This copy is made with the flag true. Compared with the later DocumentWrapper(app, sale,
        // false), true is the one that prints prices.
        queue.queueTicket(new DocumentWrapper(app, sale, true));
        // the last copy opens the drawer
        queue.queueTicket(new DocumentWrapper(app, sale, true, false, true));
        addActivePrinter(device.getPort()).print(app, queue, new SimplePrinterCallback());

        // Three jobs are expected: the card ticket and two copies of the receipt.
        assertTrue(device.awaitJobs(3, 15000));
        String cardTicket = new String(device.getJobs().get(0), ISO_8859_1);
        // The terminal's ticket text must be followed by a blank line and then the ESC '3' command
        // with value 24, which checks where the signature part starts.
        assertTrue(cardTicket, cardTicket.contains("MONTANT 5,00 EUR\nSIGNATURE DU PORTEUR\n\n" + EscPos.esc('3', (char) 24)));
        // Decoding as ISO-8859-1 maps each byte to one char, so this compares bytes exactly. The
        // second copy equals the first plus the drawer-opening command.
        assertEquals(new String(device.getJobs().get(1), ISO_8859_1) + EscPos.openCashier(), new String(device.getJobs().get(2), ISO_8859_1));
        // This decode uses the default charset, which is enough for searching plain text.
        String receipt = new String(device.getJobs().get(1));
        assertTrue(receipt, receipt.contains("VENTE AU COMPTOIR"));
        assertTrue(receipt, receipt.contains(client.getDataAsString("nom_complet")));
        assertTrue(receipt, receipt.contains("Comte affine"));
        assertTrue(receipt, receipt.contains("Pain de campagne"));
        // 2 × 6.00 + 3.00 = 15.00 is the total. 10.00 is the cash payment and 5.00 the card
        // payment.
        assertTrue(receipt, receipt.contains("15.00"));
        assertTrue(receipt, receipt.contains("10.00"));
        assertTrue(receipt, receipt.contains("5.00"));
        assertTrue(receipt, receipt.contains(sale.getReference()));

        // getRawCmds gives the ticket's bytes without any printer. With the flag false the label
        // and reference remain but the 15.00 total must not appear.
        String withoutPrices = new String(new DocumentWrapper(app, sale, false).getRawCmds());
        assertTrue(withoutPrices, withoutPrices.contains("Comte affine"));
        assertTrue(withoutPrices, withoutPrices.contains(sale.getReference()));
        assertFalse(withoutPrices, withoutPrices.contains("15.00"));
    }

    @Test
    public void theTillCountIsPrinted() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put(LMBCaisseControle.DATE, "2026-12-17 18:30:00");
        data.put(LMBCaisseControle.ID_VENDEUR, vendeur.getKeyValue());
        data.put(LMBCaisseControle.TYPE_CONTROLE, LMBCaisseControle.TYPE_CONTROLE_CLOSING);
        // Two count rows: three of mode 1 at 20 each and one of mode 2 at 12.50.
        data.put(LMBCaisseControle.DETAIL_CONTROLE, "[{\"id_reglement_mode\":1,\"montant\":\"20\",\"qte\":\"3\"},"
                + "{\"id_reglement_mode\":2,\"montant\":\"12.50\",\"qte\":\"1\"}]");
        // Given as "-1.5" and expected as "-1.50", so the report prints amounts with two decimals.
        data.put(LMBCaisseControle.MONTANT_ERREUR, "-1.5");
        data.put(LMBCaisseControle.FOND_DE_CAISSE, "150.00");
        data.put(LMBCaisseControle.COMMENTAIRE, "Caisse comptee");
        LMBCaisseControle controle = new LMBCaisseControle(data);

        LMBPrinterQueue queue = new LMBPrinterQueue();
        queue.queueTicket(controle);
        addActivePrinter(device.getPort()).print(app, queue, new SimplePrinterCallback());

        assertTrue(device.awaitJobs(1, 10000));
        String report = new String(device.getJobs().get(0));
        // The row amount "20" becomes "20.00 x 3", and its line total is 20.00 × 3 = 60.00.
        assertTrue(report, report.contains("20.00 x 3"));
        assertTrue(report, report.contains("60.00"));
        assertTrue(report, report.contains("12.50"));
        assertTrue(report, report.contains("-1.50"));
        assertTrue(report, report.contains("150.00"));
        assertTrue(report, report.contains("Caisse comptee"));
        assertTrue(report, report.contains(vendeur.getDataAsString("pseudo")));
    }

    @Test
    public void aPairedBluetoothPrinterPrintsOnceConnected() throws Exception {
        // The permission is granted before the adapter is touched, since the Bluetooth printer
        // code connects to a paired device.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(paired).setName("TM-P20");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // Bytes the printer writes to this socket's output stream reach the sink, and the
        // ReceiptPrinter built on it records them as jobs.
        ReceiptPrinter paper = ReceiptPrinter.onLink(shadowOf(paired.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink());
        BluetoothPrinter printer = new BluetoothPrinter("00:11:22:33:44:66", "TM-P20", true);
        final List<String> refused = new CopyOnWriteArrayList<>();
        // Only this callback method is overridden, so a refusal to print shows up as the printer's
        // name in refused.
        SimplePrinterCallback callback = new SimplePrinterCallback() {
            @Override
            public void onPrinterNotConnected(Context context, PrinterService service, AbstractPrinter printer) {
                refused.add(printer.getDisplayableName());
            }
        };
        LMBPrinterQueue queue = new LMBPrinterQueue();
        queue.queueData("Ticket\n".getBytes());

        // Printing before any connect is refused through onPrinterNotConnected, and nothing is
        // written to the link.
        printer.print(app, queue, callback);
        assertEquals("TM-P20", refused.get(0));

        Recorder recorder = new Recorder();
        printer.connect(app, recorder);
        idleUntil(recorder);
        assertEquals("connected TM-P20", recorder.events.get(0));
        // The same queue is printed again after connecting, and the link must receive exactly its
        // bytes.
        printer.print(app, queue, callback);
        assertTrue(paper.awaitJobs(1, 10000));
        assertEquals("Ticket\n", new String(paper.getBytes()));
        // disconnect returns true, and the printer then reports itself not connected.
        assertTrue(printer.disconnect(app));
        assertEquals(false, printer.isConnected(app));
    }
}
