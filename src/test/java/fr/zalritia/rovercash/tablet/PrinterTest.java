/*
 * Adds a network printer through the printers screen and checks that its test page reaches a
 * minimal line printer daemon listening on a loopback socket. A background thread accepts one
 * connection after another and appends every byte it reads to a shared buffer under that buffer's
 * lock. It answers each read with a zero byte, and the test thread reads the same buffer under the
 * same lock. The UI path runs from the add button to a radio popup, where the network type is
 * checked, then to a form filled with the label, the address, the socket's port and the queue.
 */
package fr.zalritia.rovercash.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import fr.zalritia.core.config.RoverCashConfig;
import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationMenu;
import fr.zalritia.rovercash.tablet.ui.activity.ConfigurationPrinter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** K2: a network printer added from the printers screen, and its test page received by a line printer daemon on this machine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TabletRun.TABLET)
public class PrinterTest {

    @After
    public void end() throws Exception {
        TabletRun.end();
    }

    @Test
    public void aNetworkPrinterIsAddedAndPrintsItsTestPage() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort later reads back for the
        // form. A backlog of 1 and the loopback address keep the listener to this machine.
        final ServerSocket printer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Shared by the reader thread and the test thread; every access synchronizes on it.
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // each command (print waiting jobs, then the job itself) comes on its own connection
                while (!printer.isClosed()) {
                    // Try-with-resources closes each connection once the peer stops sending.
                    // Closing the server socket makes accept throw, and the catch then lets the
                    // loop see isClosed and end.
                    try (Socket job = printer.accept(); InputStream in = job.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        // read returns -1 at end of stream, which ends the loop; the
                        // acknowledgement is written after every chunk read.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            synchronized (received) {
                                received.write(buffer, 0, n);
                            }
                            // a line printer daemon acknowledges each command and file with a zero byte
                            job.getOutputStream().write(0);
                        }
                    } catch (Exception ignored) {
                        // the test reads what arrived
                    }
                }
            }
        });
        reader.start();
        // The finally closes the listening socket even when an assertion fails, which also stops
        // the reader thread.
        try {
            ConfigurationMenu menu = TabletRun.menu(TabletRun.startDemo(), R.id.menu_configuration, ConfigurationMenu.class);
            TabletRun.click(menu, R.id.conf_printing);
            ConfigurationPrinter screen = TabletRun.next(menu, ConfigurationPrinter.class);
            TabletRun.click(screen, R.id.add_printer);
            AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
            RadioGroup types = (RadioGroup) choice.findViewById(R.id.selectable_container);
            // The network type is matched by exact equality with its label.
            for (int i = 0; i < types.getChildCount(); i++) {
                RadioButton type = (RadioButton) types.getChildAt(i);
                if (type.getText().toString().equals(screen.getString(R.string.add_new_printer_type_choice_net))) {
                    type.setChecked(true);
                }
            }
            TabletRun.popupClick(R.id.button);
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) form.findViewById(R.id.network_printer_label)).setText("Comptoir");
            ((EditText) form.findViewById(R.id.network_printer_ipaddress)).setText("127.0.0.1");
            ((EditText) form.findViewById(R.id.network_printer_port)).setText(String.valueOf(printer.getLocalPort()));
            ((EditText) form.findViewById(R.id.network_printer_queue)).setText("raw");
            // Validating the form saves the printer, and the screen is settled before the list is
            // checked.
            TabletRun.popupClick(R.id.button);
            TabletRun.settle();

            // One saved printer and one list row, labelled with the typed name.
            assertEquals(1, RoverCashConfig.Printer.getPrinterDevices().size());
            LinearLayout list = (LinearLayout) screen.findViewById(R.id.printer_list);
            assertEquals(1, list.getChildCount());
            assertEquals("Comptoir", ((TextView) list.getChildAt(0).findViewById(R.id.configuration_printer_item_label)).getText().toString());

            // Clicks the first row's test button; the bytes arrive later, on the reader thread.
            list.getChildAt(0).findViewById(R.id.configuration_printer_item_print_test).performClick();
            final String expected = screen.getString(R.string.test_printer_imprimante);

            // The label showing up in the received bytes signals that the test page has arrived.
            // ISO-8859-1 maps every byte to a character, so this decoding never fails.
            TabletRun.until(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    synchronized (received) {
                        return new String(received.toByteArray(), StandardCharsets.ISO_8859_1).contains("Comptoir");
                    }
                }
            });
            // Decoded as UTF-8 for the comparison with the R.string.test_printer_imprimante text.
            synchronized (received) {
                assertTrue(new String(received.toByteArray(), StandardCharsets.UTF_8).contains(expected));
            }
        } finally {
            printer.close();
        }
    }
}
