package com.alnolix.fr.jc3api.concert;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines an Ingenico Concert protocol 6 command.
 * <p>
 */
public class JC3ApiConcertCmdeP6 extends JC3ApiConcertCmde {
    // List the supported modes
    protected static final List<String> MODE_SUPPORTED;
    // List the supported types
    protected static final List<String> TYPE_SUPPORTED;

    static {
        // Supported Modes
        MODE_SUPPORTED = new ArrayList<>();
        MODE_SUPPORTED.add("0");
        MODE_SUPPORTED.add("1");
        MODE_SUPPORTED.add("C");
        MODE_SUPPORTED.add("I");

        // Supported Types
        TYPE_SUPPORTED = new ArrayList<>();
        TYPE_SUPPORTED.add("0");
        TYPE_SUPPORTED.add("1");
        TYPE_SUPPORTED.add("2");
        TYPE_SUPPORTED.add("3");
        // "A" is the cancel type. With callbacks present, process() polls for a key every 500
        // while waiting.
        TYPE_SUPPORTED.add("A");
    }

    /**
     * Constructor JC3ApiConcertCmdeP6 set with the Concert protocol 6
     * @param mode the Concert protocol 6 mode
     */
    public JC3ApiConcertCmdeP6(String mode) throws IllegalArgumentException {
        super(mode);
    }

    /**
     * Constructor JC3ApiConcertCmdeP6 set with the Concert protocol 6
     * @param mode the Concert protocol 6 mode
     * @param buffer the buffer to initialize the array
     */
    public JC3ApiConcertCmdeP6(String mode, byte[] buffer) throws IllegalArgumentException {
        super(mode, buffer);
    }

    /**
     * Get the name of protocol.
     * @return String the name of protocol.
     */
    public String getName() {
        return "Protocol 6";
    }

    /**
     * Return the Concert command full size, in bytes.
     * @return Concert command total size.
     */
    public int getConcertCmdeSize() {
        // PRIV + ECR, MNT, IND, MODE, TYPE and DEV fields
        return getConcertCmdePrivSize() + 16;
    }

    /**
     * Return the size allocated to PRIV field.
     * @return PRIV field size.
     */
    public int getConcertCmdePrivSize() {
        // Print mode "I" widens PRIV to 104, a 120-byte command; every other mode gives 26. This
        // reads MODE_, so MODE_ must be set before the buffer is allocated.
        return MODE_.equals("I") ? 104 : 10;
    }

    /**
     * Get modes supported by Concert command.
     * @return Concert command modes supported.
     */
    public List<String> getMODESupported() {
        return MODE_SUPPORTED;
    }


    /**
     * Get types supported by Concert command.
     * @return Concert command types supported.
     */
    public List<String> getTYPESupported() {
        return TYPE_SUPPORTED;
    }

    public void setForceAuthorization(boolean enable) {
        return;
    }


    public JC3ApiConcertCmde makeCancelCmde() {
        JC3ApiConcertCmde cancelCmde;

        // Create a new Concert Command with the current mode and buffer
        cancelCmde = new JC3ApiConcertCmdeP6(getMODE(), getBuffer());
        // Change its type so that it becomes a cancel command
        cancelCmde.setTYPE("A");

        return cancelCmde;
    }
}
