/*
 * Base for the printer kinds stored as JSON. PRINTER_TYPE holds one of the Type values to tell
 * saved entries apart, and ACTIVATED holds their on/off flag. Its one concrete behavior opens the
 * cash drawer: it builds the EscPos init and openCashier commands into a single byte block and
 * hands that block to a PrinterService.
 */
package fr.zalritia.core.printer;

import fr.zalritia.core.printer.callback.SimplePrinterCallback;
import fr.zalritia.core.printer.pdl.EscPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.json.JSONObject;

public abstract class AbstractPrinter implements Printer {

    public static class Type {
        public static final String TYPE_BT = "printer_type_bt";
        public static final String TYPE_NETWORK = "printer_type_network";
    }

    public static final String PRINTER_TYPE = "printer_type";
    public static final String ACTIVATED = "activated";

    public abstract boolean isActive();

    public abstract void setActive(boolean active);

    public abstract boolean isSameAs(AbstractPrinter printer);

    public abstract String getDisplayableName();

    public abstract PrinterService getPrinterService();

    public abstract JSONObject toJSONObject();

    public void openChasier() {
        openChasier(getPrinterService(), new SimplePrinterCallback());
    }

    /**
     * Init is written before openCashier so the printer is reset first. If writing fails, an empty
     * array is still sent, so service.print is reached in both cases. params travel untouched to
     * the service.
     */
    public void openChasier(PrinterService service, @Nonnull Object... params) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] open;
        try {
            outputStream.write(EscPos.init().getBytes());
            outputStream.write(EscPos.openCashier().getBytes());
            open = outputStream.toByteArray();
            outputStream.close();
        } catch (IOException e) {
            open = new byte[0];
            e.printStackTrace();
        }
        service.print(this, open, params);
    }
}
