/*
 * Test screen for a cash drawer and a serial printer. Three buttons open the drawer, show whether
 * it is open, and print a test page. Printing runs on a new thread, and each run opens its own
 * serial port. Outcomes and errors are reported through msg, which shows a popup on the UI thread.
 */
package fr.zalritia.rovercash.elopos;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import android_serialport_api.SerialPort;

import com.jalmetro.paypoint.register.cd.CashDrawer;

import fr.zalritia.rovercash.R;
import fr.zalritia.rovercash.tablet.ui.popup.MessagePopup;

import java.io.File;

public class EloPos extends Activity {

    CashDrawer drawer;

    private View.OnClickListener open = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            drawer.openCashDrawer();
        }
    };

    private View.OnClickListener state = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The popup shows the drawer's open state as reported by isDrawerOpen() at the moment
            // of the tap.
            msg("Drawer ouvert : " + drawer.isDrawerOpen());
        }
    };

    private View.OnClickListener print = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            print();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.elo_pos_test);
        drawer = new CashDrawer();

        // The native serial_port library must be loaded before any SerialPort is constructed in
        // print(), and cashdrawerjni before the drawer is used.
        System.loadLibrary("serial_port");
        System.loadLibrary("cashdrawerjni");

        findViewById(R.id.open).setOnClickListener(open);
        findViewById(R.id.print).setOnClickListener(print);
        findViewById(R.id.state).setOnClickListener(state);
    }

    public void print() {
        // The serial work runs off the UI thread, so a slow or blocked port does not freeze the
        // screen.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Opens the port device at 9600 baud with a flags value of 0. A missing device
                    // or a denied open is caught below and reported as an error popup.
                    SerialPort mSerialPort = new SerialPort(new File("/dev/ttymxc1"), 9600, 0);
                    PrinterAPI printer = new PrinterAPI(mSerialPort);
                    // The test print's boolean outcome is shown to the user as is.
                    Boolean azer = printer.print_test();
                    msg("Boolean : " + azer);
                } catch (Exception e) {
                    msg("Erreur : " + e.toString());
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void msg(final String msg) {
        // print() calls this from its own thread, and a dialog is shown from the UI thread only.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MessagePopup popup = new MessagePopup(EloPos.this, msg);
                popup.show();
            }
        });
    }

}
