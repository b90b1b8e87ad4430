package fr.zalritia.rovercash.elopos;

import android_serialport_api.SerialPort;

import com.jalmetro.printer.Printer;

/**
 * The serial ESC/POS printer of the Elo test screen.
 */
public class PrinterAPI extends Printer {

    private SerialPort serialPort;

    public PrinterAPI(SerialPort serialPort) {
        super(serialPort);
        this.serialPort = serialPort;
    }

    /**
     * Prints a centred test line; false when the port has no output to print on.
     */
    public Boolean print_test() {
        if (serialPort.getOutputStream() == null) {
            return false;
        }
        setText("Test print", ALIGN_CENTER);
        print();
        return true;
    }
}
