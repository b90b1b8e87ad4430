/*
 * Supplies the raw command bytes that a PrinterService sends as one block.
 */
package fr.zalritia.core.printer;

public interface Printable {

    byte[] getRawCmds();

}
