package com.alnolix.fr.jc3api.concert;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines an Ingenico Concert Protocol 5 command.
 * <p>
 */
public class JC3ApiConcertCmdeP5 extends JC3ApiConcertCmde {
    // List the supported modes
    protected static final List<String> MODE_SUPPORTED;
    // List the supported types
    protected static final List<String> TYPE_SUPPORTED;

    static {
        // Supported Modes
        MODE_SUPPORTED = new ArrayList<>();
        // Protocol 5 has no "I" print mode and no "1" card mode, so the factory's print and
        // card-only builders throw.
        MODE_SUPPORTED.add("0");
        MODE_SUPPORTED.add("C");
        MODE_SUPPORTED.add("5");
        MODE_SUPPORTED.add("9");

        // Supported Types
        TYPE_SUPPORTED = new ArrayList<>();
        // There is no "A" type, so cancelTYPESupported() is false and process() waits the whole
        // remaining time without key polling. "D" and "F" are listed only by this protocol.
        TYPE_SUPPORTED.add("0");
        TYPE_SUPPORTED.add("1");
        TYPE_SUPPORTED.add("2");
        TYPE_SUPPORTED.add("D");
        TYPE_SUPPORTED.add("F");
    }

    /**
     * Constructor JC3ApiConcertCmdeP5 set with the Concert protocol 5
     * @param mode the Concert protocol 5 command mode
     */
    public JC3ApiConcertCmdeP5(String mode) throws IllegalArgumentException {
        super(mode);
    }

    /**
     * Constructor JC3ApiConcertCmdeP5 declaration with the Concert protocol 5
     * @param mode the Concert protocol 5 command mode
     * @param buffer the buffer to initialize the array
     */
    public JC3ApiConcertCmdeP5(String mode, byte[] buffer) throws IllegalArgumentException {
        super(mode, buffer);
    }

    /**
     * Get the name of protocol.
     * @return String the name of protocol.
     */
    public String getName() {
        return "Protocol 5";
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
        // A fixed 10-byte PRIV gives a 26-byte command.
        return 10;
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
        // process() asks for a cancel command only when cancelTYPESupported() is true, which never
        // holds here.
        return null;
    }
}
