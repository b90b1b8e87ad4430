package fr.zalritia.core.printer.utils;

/**
 * ESC/POS commands sent as raw bytes to the receipt printers.
 */
public class PrinterCommands {

    /** ESC @ : back to the power-on settings. */
    public static final byte[] RESET_CONFIG = {0x1B, 0x40};
    /** ESC R 1 : French international character set. */
    public static final byte[] SET_INTER_FRANCE = {0x1B, 0x52, 0x01};
    /** LF : prints the buffer and feeds one line. */
    public static final byte[] NEW_LINE = {0x0A};
    /** ESC a 0 : left alignment. */
    public static final byte[] SET_ALIGN_LEFT = {0x1B, 0x61, 0x00};
    /** ESC a 1 : centred. */
    public static final byte[] SET_ALIGN_CENTER = {0x1B, 0x61, 0x01};
}
