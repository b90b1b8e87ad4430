/*
 * IngenicoDevice preset with a fixed MAC, name and active flag, plus TPV and cashier constants.
 */
package fr.zalritia.core.tp.ingenico;

public class IngenicoSimDevice extends IngenicoDevice {

    public static final String TPV_NUMBER = "00000001";
    public static final String CASHIER_NUMBER = "1";

    public IngenicoSimDevice() {
        super("0B:54:7F:12:34:56:78", "Ingenico TP Simulator", true);
    }

}
