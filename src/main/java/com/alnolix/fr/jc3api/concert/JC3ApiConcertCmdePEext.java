package com.alnolix.fr.jc3api.concert;

/**
 * This class defines an Ingenico Concert protocol E+ command.
 * <p>
 * It extends the protocol E command with two fields:
 * <ul>
 *   <li>DELAI: delayed reversal flag</li>
 *   <li>AUTO: forced authorisation flag</li>
 * </ul>
 * */

public class JC3ApiConcertCmdePEext extends JC3ApiConcertCmdePE {
    public JC3ApiConcertCmdePEext(String mode) throws IllegalArgumentException {
        // getConcertCmdeSize() is overridden, so the buffer allocated inside super() already holds
        // the 8 extra bytes the defaults below need.
        super(mode);

        setExtFieldsDefaults();
    }
    public JC3ApiConcertCmdePEext(String mode, byte[] buffer) throws IllegalArgumentException {
        // The defaults overwrite the DELAI and AUTO values in the provided buffer. Since the array
        // is kept by reference, the caller's array changes too.
        super(mode, buffer);

        setExtFieldsDefaults();
    }
    public String getName() {
        return "Protocol E+";
    }
    /**
     * DELAI takes bytes 26-29 and AUTO 30-33, right after the 26-byte protocol E layout, for 34 in
     * all.
     */
    public int getConcertCmdeSize() {
        // Protocol E size + DELAI and AUTO fields
        return super.getConcertCmdeSize() + 8;
    }
    public void setForceAuthorization(boolean enable) {
        // This is the only protocol here where fromC3Cmde()'s forced authorization has an effect.
        setAUTOBoolean(enable);
    }

    /* *******************************
     * Default values
     * ******************************* */

    /** Set default value for
     * Delayed reversal
     * Forced authorisation
     */
    private void setExtFieldsDefaults() {
        setDELAIBoolean(false);
        setAUTOBoolean(false);
    }

    /* *******************************
     * Helper methods
     * ******************************* */

    protected static String formatBoolean(String fieldName, boolean flag) {
        // Only the first character of fieldName is used, e.g. formatBoolean("A", true) gives
        // "A011".
        return new StringBuffer().append(fieldName.substring(0,1)).append("01").append(flag?"1":"0").toString();
    }
    protected static boolean parseBoolean(String s) {
        // Null or any length other than 4 reads as false; otherwise only the fourth character is
        // compared with "1".
        if ((s == null) || (s.length() != 4)) {
            return false;
        }
        return s.substring(3, 4).equals("1");
    }

    /* *******************************
     * Accessors methods
     * ******************************* */

    /**
    * Set delayed reversals allowed flag.
    * When sending a command, default value should provide no delayed reversal.
    * DELAI field format:
    * byte 1: 0x41
    * byte 2: 0x30
    * byte 3: 0x31
    * byte 4: 0x31|0x30 => w/ | w/0 delayed reversal
    */
    public void setDELAI(String s) {
        setField(s, 26, 4);
    }
    public String getDELAI() {
        return getField(26, 4);
    }
    public void setDELAIBoolean(boolean b) {
        setDELAI(formatBoolean("A", b));
    }
    public boolean getDELAIBoolean() {
        return parseBoolean(getDELAI());
    }

    /** Set forced authorisation flag.
    * When sending a command, default value should provide no forcing.
    * AUTO field format:
    * byte 1: 0x42
    * byte 2: 0x30
    * byte 3: 0x31
    * byte 4: 0x31|0x30 => w/ | w/0 forcing
   */
    public void setAUTO(String s) {
        setField(s, 30, 4);
    }
    public String getAUTO() {
        return getField(30, 4);
    }
    public void setAUTOBoolean(boolean b) {
        setAUTO(formatBoolean("B", b));
    }
    public boolean getAUTOBoolean() {
        return parseBoolean(getAUTO());
    }
}
