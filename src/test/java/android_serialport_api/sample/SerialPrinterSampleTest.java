/*
 * A Robolectric test that points the sample's DEVICE preference at a temporary file and starts
 * MainActivity. It types one text per field and clicks the three alignment buttons. It then
 * expects the file to hold exactly the three ESC/POS print jobs, in click order.
 */
package android_serialport_api.sample;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The serial-printer sample prints each field with its button's alignment on the port the settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SerialPrinterSampleTest {

    @Test
    public void printsEachFieldAlignedAsEscPosOnTheSerialPort() throws Exception {
        // The activity writes to whatever path DEVICE names, so the bytes end up in this file
        // where the test can read them.
        File port = File.createTempFile("ttyPrinter", null);
        port.deleteOnExit();
        // commit writes synchronously, so the activity sees the path and 9600 baud when it is
        // built on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEVICE", port.getPath()).putString("BAUDRATE", "9600").commit();
        // setup runs create, start and resume, so the views and the port are ready.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((EditText) activity.findViewById(R.id.editTextLeft)).setText("L1");
        ((EditText) activity.findViewById(R.id.editTextRight)).setText("R2");
        ((EditText) activity.findViewById(R.id.editTextCenter)).setText("C3");
        // The click order fixes the order of the jobs in the file: left, right, centre.
        activity.findViewById(R.id.buttonLeft).performClick();
        activity.findViewById(R.id.buttonRight).performClick();
        activity.findViewById(R.id.buttonCenter).performClick();

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Each job is ESC a n (n 0 left, 2 right, 1 centre), then the text, then LF and CR.
        expected.write(new byte[] { 0x1b, 0x61, 0x00, 'L', '1', 0x0A, 0x0D });
        expected.write(new byte[] { 0x1b, 0x61, 0x02, 'R', '2', 0x0A, 0x0D });
        expected.write(new byte[] { 0x1b, 0x61, 0x01, 'C', '3', 0x0A, 0x0D });
        // The whole file is compared, so any extra byte written by the activity fails the test.
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(port.toPath()));
    }
}
