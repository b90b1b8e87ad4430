package com.alnolix.fr.jc3api.concert;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This abstract class defines an Ingenico Concert command.
 * <p>
 */
public abstract class JC3ApiConcertCmde implements JC3ApiConstants, JC3ApiConcertConstants {
    // Command mode
    protected String    MODE_;        // Command Mode
    /**
     * Allocated lazily by getBuffer() at getConcertCmdeSize(). That size stays fixed from then on.
     */
    protected byte[] buffer_;

    // New instance from mode
    public JC3ApiConcertCmde(String mode) throws IllegalArgumentException {
        // MODE_ must be set before setMODE(), because setField() allocates the buffer and a
        // subclass may size PRIV from MODE_.
        MODE_ = mode;
        buffer_ = null;

        setMODE(mode);
    }

    // Wrapper constructor giving new instance from mode and buffer
    public JC3ApiConcertCmde(String mode, byte[] buffer) throws IllegalArgumentException {
        this(mode);
        // Ensure provided initializing buffer current mode
        setBuffer(buffer);
        // setBuffer() replaced the buffer built by this(mode), so its MODE byte at offset 11 must
        // match the requested mode. The array is kept by reference, not copied.
        if (!getMODE().equals(MODE_)) {
            throw new IllegalArgumentException("Provided MODE is not compatible with buffer");
        }
    }

    /** Indicates whether current Command supports TYPE-based "cancel" mechanism,
     * i.e. the cancel TYPE "A" is among its supported TYPEs.
     * @return boolean equals to true if cancel mechanism is supported.
     */
    public boolean cancelTYPESupported() {
        List<String>  typeSupported;

        typeSupported = getTYPESupported();
        if (typeSupported == null) {
            return false;
        }

        // Only TYPE "A" counts; among these protocols only protocol 6 lists it.
        return typeSupported.contains("A");
    }


    /**
     * Build a Concert Command from a C3 Command
     * PRIV field is set for print commands; ECR, MNT, IND and DEV fields are
     * set from the C3 command.
     * @param c3Cmde the C3 command object to convert, pre-filled
     * @param concertProtocol the Concert protocol, {"5","6","E","E+"}
     * @param logger the logger to use
     * @return the Concert Command set according to C3 command
     */
    public static JC3ApiConcertCmde fromC3Cmde(JC3ApiC3Cmde c3Cmde, String concertProtocol, Logger logger) {
        JC3ApiConcertCmde         concertCmde = null;
        JC3ApiConcertCmdeFactory  concertCmdeFactory;
        String                    c3OperationName;
        String                    c3TenderName;
        ByteBuffer                tmpBuffer;

        // A null C3 command yields null. Any other command that maps to nothing throws below.
        if (c3Cmde == null) {
            // C3 Command is null
            return null;
        }

        // Create concert command factory according to protocol
        concertCmdeFactory = new JC3ApiConcertCmdeFactory(concertProtocol);

        // Create Concert Command according to C3 Command
        c3OperationName = c3Cmde.getcOperation();
        // Only the first character of the tender type is used; an empty tender type throws.
        c3TenderName = c3Cmde.getcTenderType().substring(0, 1);

        if (c3OperationName.equals("S")) {
            // These tenders leave concertCmde null, so the sale throws IllegalArgumentException
            // below. So does any other tender except U, and a U without a ticket or with option
            // not '1'.
            if ((c3TenderName.equals("O"))
             || (c3TenderName.equals("P"))
             || (c3TenderName.equals("Q"))) {
                // Not supported
            } else if (c3TenderName.equals("U")) {
                // Cashier receipt...
                if ((c3Cmde.getTicket() != null)
                 && (c3Cmde.getcOption().charAt(0)) == '1') {
                    logger.info("Sale receipt to print :" + LS + JC3ApiUtils.unix2Dos(new String(c3Cmde.getTicket())));
                    tmpBuffer = new ByteBuffer(c3Cmde.getTicket());
                    // Byte 4 goes after the ticket text. setField cuts PRIV to the protocol's PRIV
                    // size, 104 for protocol 6 print mode.
                    tmpBuffer.append((byte) 4);
                    // Control-D at the end of ticket: PRINT command

                    // Create print command
                    concertCmde = concertCmdeFactory.getConcertCmdePrint();
                    // Print mode "I" is listed only by protocol 6; other protocols throw when the
                    // print command is built.
                    concertCmde.setPRIV(new String(tmpBuffer.getArray()));

                    // Zero amount (for MNT and DEV fields)
                    c3Cmde.setcAmount(String.format("%012d", 0));
                    // The caller's C3 command is changed so that MNT and DEV below are written
                    // from a zero amount and currency "000".
                    c3Cmde.setcCurrency("000");
                }
            }
        } else if (c3OperationName.equals("C")) {
            if (c3TenderName.equals("N")) {
                concertCmde = concertCmdeFactory.getConcertCmdeChequeOnly();
            } else {
                concertCmde = concertCmdeFactory.getConcertCmdeAny();

                // Only protocol E+ acts on forced authorization; the others ignore it.
                if (c3Cmde.getcAutoType().equals("1")) {
                    // Force authorization mechanism
                    concertCmde.setForceAuthorization(true);
                }
            }

            concertCmde.setTYPE("0");
        } else if (c3OperationName.equals("G")) {
            concertCmde = concertCmdeFactory.getConcertCmdeChequeOnly();
            concertCmde.setTYPE("0");
        } else if (c3OperationName.equals("D")) {
            concertCmde = concertCmdeFactory.getConcertCmdeAny();
            concertCmde.setTYPE("1");
        } else if ((c3OperationName.equals("J"))
                || (c3OperationName.equals("U"))) {

            if (c3TenderName.equals("N")) {
                concertCmde = concertCmdeFactory.getConcertCmdeChequeOnly();
            } else {
                concertCmde = concertCmdeFactory.getConcertCmdeAny();
            }

            concertCmde.setTYPE("2");
        } else if (c3OperationName.equals("H")) {
            concertCmde = concertCmdeFactory.getConcertCmdeChequeOnly();
            concertCmde.setTYPE("2");
        } else if (c3OperationName.equals("K")) {
            concertCmde = concertCmdeFactory.getConcertCmdeAny();
            // Type "3" is listed only by protocol 6, so this throws IllegalArgumentException on
            // protocols 5, E and E+.
            concertCmde.setTYPE("3");
        } else if (c3OperationName.equals("M")) {
            concertCmde = concertCmdeFactory.getConcertCmdeAny();
            // Type "4" is listed only by protocols E and E+.
            concertCmde.setTYPE("4");
        }

        if (concertCmde == null) {
            // Failed to convert command
            throw new IllegalArgumentException("Failed to convert C3 command (operation " + c3OperationName + ") to a Concert command !");
        }

        // Set ECR field
        concertCmde.setECR(c3Cmde.getcTermNum().substring(6, 8));
        // Set MNT field
        concertCmde.setMNT(String.format("%08d", Integer.parseInt(c3Cmde.getcAmount())));
        // Set IND field
        concertCmde.setIND("1");
        // Set DEV field
        concertCmde.setDEV(c3Cmde.getcCurrency());

        // ECR takes characters 6 and 7 of the terminal number, which needs at least 8 characters.
        // MNT is the amount reparsed and zero-padded, e.g. "000000001234" becomes "00001234". A
        // non-numeric amount throws NumberFormatException.
        return concertCmde;
    }


    /* *************************************
     * Buffer oriented methods (to read or write by blocks)
     *************************************** */

    /**
     * Get current command its buffer, allocating it on first use
     * @return byte[] the command buffer
     */
    public byte[] getBuffer() {

        if (buffer_ == null) {
            // Sized from the subclass at first use; fields never set stay spaces.
            buffer_ = new byte[getConcertCmdeSize()];

            // Fill with space ; this will set unused fields OK
            Arrays.fill(buffer_, (byte) ' ');
        }

        return buffer_;
    }


    /**
     * Initialize an existing command from buffer.
     * @param buffer the buffer to use
     * @throws IllegalArgumentException if length does not match
     */
    protected void setBuffer(byte[] buffer) throws IllegalArgumentException {
        // Only the length is checked here; the two-argument constructor checks the MODE byte.
        if (buffer.length != getConcertCmdeSize()) {
            throw new IllegalArgumentException("Bad Concert Command length "
                                              + buffer.length
                                              + " (expecting " + getConcertCmdeSize() + ")");
        }

        buffer_ = buffer;
    }

    /**
     * Get a field from internal buffer
     * @param fieldOffset Fully qualified offset of field in the internal buffer.
     * @param fieldLength  Fixed field length.
     * @return String A newly built String
     */
    protected String getField(int fieldOffset, int fieldLength) {
        // Bytes are decoded with the platform default charset.
        return new String(getBuffer(), fieldOffset, fieldLength);
    }

    /**
     * Set a field in internal buffer.
     * @param fVal  String value to set
     * @param fieldOffset Fully qualified offset of field in internal buffer.
     * @param fieldLength   Fixed field length: truncate as needed.
     */
    protected void setField(String fVal, int fieldOffset, int fieldLength) {
        int    length;
        byte[] buffer = getBuffer();

        length = fieldLength;
        // At most fieldLength characters are copied, never past the buffer end. A shorter value
        // overwrites only its own length and leaves the rest of the field as it was, e.g.
        // setECR("7") changes byte 0 only.
        if (fVal.length() < length) {
            length = fVal.length();
        }
        if (length > buffer.length - fieldOffset) {
            length = buffer.length - fieldOffset;
        }
        System.arraycopy(fVal.getBytes(), 0, buffer, fieldOffset, length);
    }

    /**
     * Return buffer from given Concert command.
     * Class method: takes object as argument.
     * @param concertCmde Concert command object
     * @return byte array.
     */
    public static byte[] toBuffer(JC3ApiConcertCmde concertCmde) {
        return concertCmde.getBuffer();
    }


    /* *************************************
     * Set/Get methods for actual fields
     ************************************** */

    public void setECR(String v) {
        // Layout: ECR 0-1, MNT 2-9, IND 10, MODE 11, TYPE 12, DEV 13-15, PRIV from 16. These 16
        // bytes are the fixed part added to the PRIV size.
        setField(v, 0, 2);
    }

    public String getECR() {
        return getField(0, 2);
    }

    public void setMNT(String v) {
        setField(v, 2, 8);
    }

    public String getMNT() {
        return getField(2, 8);
    }

    public void setIND(String v) {
        setField(v, 10, 1);
    }

    public String getIND() {
        return getField(10, 1);
    }

    /**
     * Check MODE against supported modes.
     *
     * @param  mode the String to use as mode /\w/
     * @throws IllegalArgumentException on invalid MODE
     */
    public void checkMODE(String mode) {
        List<String> modeSupported;

        modeSupported = getMODESupported();
        // A protocol with no mode list rejects every mode.
        if (modeSupported == null) {
            throw new IllegalArgumentException("MODE `" + mode + "' not supported by " + getName());
        }

        if (!modeSupported.contains(mode)) {
            throw new IllegalArgumentException("MODE `" + mode + "' not supported by " + getName());
        }
    }

    public void setMODE(String v) {
        // Validation runs before the write, so an unsupported mode never reaches the buffer.
        checkMODE(v);
        setField(v, 11, 1);
    }

    public String getMODE() {
        return getField(11, 1);
    }


    /**
     * Check TYPE against supported types.
     *
     * @param  type the String to use as type /\w/
     * @throws IllegalArgumentException on invalid TYPE
     */
    public void checkTYPE(String type) {
        List<String> typeSupported;

        typeSupported = getTYPESupported();
        if (typeSupported == null) {
            throw new IllegalArgumentException("TYPE `" + type + "' not supported by " + getName());
        }

        if (!typeSupported.contains(type)) {
            throw new IllegalArgumentException("TYPE `" + type + "' not supported by " + getName());
        }
    }

    public void setTYPE(String v) {
        // Validation runs before the write, so an unsupported type never reaches the buffer.
        checkTYPE(v);
        setField(v, 12, 1);
    }

    public String getTYPE() {
        return getField(12, 1);
    }

    public void setDEV(String v) {
        setField(v, 13, 3);
    }

    public String getDEV() {
        return getField(13, 3);
    }


    /* *************************************
     * Set/Get accessor methods for Concert command PRIV field
     * Its size is given by getConcertCmdePrivSize().
     ************************************** */

    public void setPRIV(String v) {
        // PRIV size depends on the protocol and, for protocol 6, on the mode.
        setField(v, 16, getConcertCmdePrivSize());
    }

    public String getPRIV() {
        return getField(16, getConcertCmdePrivSize());
    }

    /* *************************************
     * Protocol dependent methods
     ************************************** */

    public abstract int getConcertCmdePrivSize();

    public abstract int getConcertCmdeSize();

    public abstract List<String> getMODESupported();

    public abstract List<String> getTYPESupported();

    public abstract String getName();

    /**
     * Set the mechanism to force authorization.
     * Declared for all protocols, but only acted upon where supported.
     *
     * @param  enable
     */
    public abstract void setForceAuthorization(boolean enable);

    /**
     * Get a new Concert Command from actual Concert Command, having its type
     * cancel.
     * WARNING: the new Concert Command uses the same buffer as the current
     * one; its Type field is set to the cancel value.
     * @return New Concert Command, or null if cancel is not supported
     */
    public abstract JC3ApiConcertCmde makeCancelCmde();
}
