package com.alnolix.fr.jc3api.concert;

import java.util.ArrayList;
import java.util.List;

/**
 * This class defines an Ingenico Concert protocol E command.
 * <p>
 */
public class JC3ApiConcertCmdePE extends JC3ApiConcertCmde {
    // List the supported modes
    protected static final List<String> MODE_SUPPORTED;
    // List the supported types
    protected static final List<String> TYPE_SUPPORTED;

    static {
        // Supported Modes
        MODE_SUPPORTED = new ArrayList<>();
        MODE_SUPPORTED.add("0");
        MODE_SUPPORTED.add("1");
        // There is no "I" print mode, so the factory's print builder throws for protocols E and
        // E+.
        MODE_SUPPORTED.add("C");

        // Supported Types
        TYPE_SUPPORTED = new ArrayList<>();
        TYPE_SUPPORTED.add("0");
        TYPE_SUPPORTED.add("1");
        TYPE_SUPPORTED.add("2");
        // Type "4" is listed only here, and E+ inherits this list. Without "A", process() never
        // polls for a cancel key.
        TYPE_SUPPORTED.add("4");
        // No cancel in TYPEs
    }

    /**
     * Constructor JC3ApiConcertCmdePE set with the Concert protocol E mode
     * @param mode the Concert protocol E mode
     */
    public JC3ApiConcertCmdePE(String mode) throws IllegalArgumentException {
        super(mode);
    }

    /**
     * Constructor JC3ApiConcertCmdePE set with the Concert protocol E mode
     * @param mode the Concert protocol E mode
     * @param buffer the buffer to initialize the array
     */
    public JC3ApiConcertCmdePE(String mode, byte[] buffer) throws IllegalArgumentException {
        super(mode, buffer);
    }

    /**
     * Get the name of protocol.
     * @return String the name of protocol.
     */
    public String getName() {
        return "Protocol E";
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
        // A 10-byte PRIV gives a 26-byte command; E+ adds 8 more.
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
        // No cancel command is built, and E+ inherits this.
        return null;
    }
}
