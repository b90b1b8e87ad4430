package com.alnolix.fr.jc3api;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates an extended C3 CMDE byte buffer, which can be used in the C3 CMDE frames.
 *
 */
public class JC3ApiC3CmdeExt extends JC3ApiC3Cmde {

    /**
     * Constructor.
     */
    public JC3ApiC3CmdeExt() throws IllegalArgumentException {
        // The superclass constructor has already sized the buffer through the overridden
        // getC3CmdeSize (1024 bytes), so the extended fields exist before the flag is set.
        super();
        setC3CmdeExtended();
    }


    /**
     * Constructor.
     * @param buffer byte array
     */
    public JC3ApiC3CmdeExt(byte[] buffer) throws IllegalArgumentException {
        // The given array must be 1024 bytes long. A non-blank flag already at offset 275 is kept.
        super(buffer);
        setC3CmdeExtended();
    }

    /**
     * Constructor.
     * @param tpvNumber numer of the terminal to associate with this c3 command
     */
    public JC3ApiC3CmdeExt(String tpvNumber) throws IllegalArgumentException {
        super(tpvNumber);
        setC3CmdeExtended();
    }


    /**
     * Retrieves C3 commands from a c3cmde file.
     *
     * Variant of method inherited from JC3ApiC3Cmde: returns C3 extended commands (1K) instead
     * of C3 old commands (384 bytes).
     */
    public static List<JC3ApiC3CmdeExt> getCommandsExtFromFile(String fileName) throws IOException {
        List<JC3ApiC3Cmde> c3CmdeList = getCommandsFromFile(fileName, true);
        List<JC3ApiC3CmdeExt> c3CmdeExtList = new LinkedList<JC3ApiC3CmdeExt>();
        for (JC3ApiC3Cmde c3Cmde : c3CmdeList) {
            // The cast holds because getCommandsFromFile with extended set creates only
            // JC3ApiC3CmdeExt objects.
            c3CmdeExtList.add((JC3ApiC3CmdeExt) c3Cmde);
        }
        return c3CmdeExtList;
    }

    /**
     * Marks C3 command as being "extended", updating fields cExtendedFields and cLengthExtension
     * accordingly if they were not already set.
     *
     * Fields are updated only if needed: they are left untouched if cExtendedFields was already
     * set via a call to a specific set-method (e.g., setcExtendedFields).
     */
    protected void setC3CmdeExtended() {
        // Enable FFU field
        if (getcExtendedFields().trim().length() == 0) {
            // Runs only when byte 275 is blank, so a flag read from a file or set beforehand stays
            // untouched.
            setcExtendedFields("1");

            // Set looong length
            setcLengthExtension("0640");
        }
    }


    /**
     * Extended layout by offset: flag 275, length extension 276-279, issue number 280-281, FFU
     * type 282, TLV length 283-284, FFU 285-383, user data 3 type 384, user data 3 385-896, FFU2
     * 897-1023. These overlap the base class FFU field at 275.
     */
    protected int getC3CmdeSize() {
        return 1024;
    }

    
    public String getcExtendedFields() {
        return getField(275, 1);
    }

    public void setcExtendedFields(String cExtendedFields) {
        setField(cExtendedFields, 275, 1);
    }


    /** Indicates extended length, like "0640" */
    public String getcLengthExtension() {
        return getField(276, 4);
    }

    /** Sets extended length (in bytes), like "0640" */
    public void setcLengthExtension(String cLengthExtension) {
        setField(cLengthExtension, 276, 4);
    }

    public String getcIssueNumber() {
        return getField(280, 2);
    }

    public void setcIssueNumber(String cIssueNumber) {
        setField(cIssueNumber, 280, 2);
    }

    public String getcFfuType() {
        return getField(282, 1);
    }

    public void setcFfuType(String cFfuType) {
        setField(cFfuType, 282, 1);
    }

    public String getcTlvLength() {
        return getField(283, 2);
    }

    public void setcTlvLength(String cTlvLength) {
        setField(cTlvLength, 283, 2);
    }

    public String getFFU() {
        return getField(285, 99);
    }

    public void setFFU(String ffu) {
        setField(ffu, 285, 99);
    }

    public String getTypeUserData3() {
        return getField(384, 1);
    }

    public void setTypeUserData3(String typeUserData3) {
        // Only the flag is set here; the length extension is left as it was.
        setField(typeUserData3, 384, 1);

        // Enable extended fields
        setcExtendedFields("1");
    }

    public String getUserData3() {
        return getField(385, 512);
    }

    public void setUserData3(String userData3) {
        setField(userData3, 385, 512);

        // Enable extended fields
        setcExtendedFields("1");
    }

    public String getFFU2() {
        return getField(897, 127);
    }

    public void setFFU2(String ffu2) {
        setField(ffu2, 897, 127);

        // Enable extended fields
        setcExtendedFields("1");
    }

    // Helper method to add to C3Cmde, if possible, block a typeTLV
    protected void setTagValueToFFU(String tag, String value) {
        int ffuTlvLength;
        String ffu = "";
        // A blank TLV length means the FFU holds no tags yet. Otherwise the first that many FFU
        // characters are kept and the rest are dropped. A non-numeric length throws
        // NumberFormatException.
        if (getcTlvLength().trim().length() != 0) {
            ffuTlvLength = Integer.parseInt(getcTlvLength());
            ffu = getFFU().substring(0, ffuTlvLength);
        } else {
            ffuTlvLength = 0;
        }

        String ffuTlvAddOn = tag + String.format("%02d", value.length()) + value;

        // Each tag is appended as tag, two-digit value length, then value. It is added only if the
        // FFU stays within 99 characters; otherwise the call changes nothing. On an empty FFU, tag
        // "A" with "ABC" stores "A03ABC", TLV length "06" and type "^".
        if (ffuTlvAddOn.length() <= (99 - ffu.length())) {
            // Update FFU from C3Cmde
            setFFU(ffu + ffuTlvAddOn);
            setcTlvLength(String.format("%02d", ffuTlvLength+ffuTlvAddOn.length()));
            setcFfuType("^");
        }
    }

    /**
     * Set a FFU tag for working directory
     */
    public void setFFUC3WorkingDirectory(String wd){
        setTagValueToFFU("A", wd);
    }

    /**
     * Set a FFU tag for gsm IP
     */
    public void setFFUTerminalIpAddress(String ipAddressGsm, String portGsm) {
        // Unlike the base version, this appends a tag to the FFU at 285 instead of writing at
        // fixed offsets from 282.
        setTagValueToFFU("B", ipAddressGsm+":"+portGsm);
    }

    /**
     * Set a FFU tag for Pay Detail C
     */
    public void setFFUPurchaseDetailC(String purchaseDetailC){
        setTagValueToFFU("C", purchaseDetailC);
    }

    /**
     * Set a FFU tag for Pay Detail D
     */
    public void setFFUPurchaseDetailD(String purchaseDetailD){
        setTagValueToFFU("D", purchaseDetailD);
    }

    /**
     * Set a FFU tag for ePay ticket counter
     */
    public void setFFUePayTicketNumber(String ePayTkCnt) {
        setTagValueToFFU("E", ePayTkCnt);
    }

    /**
     * Set a FFU tag for ePay barcode ticket
     */
   public void setFFUePayTicketBarCode(String ePayTkBarCode) {
        setTagValueToFFU("E", ePayTkBarCode);
    }

    /**
     * Set a FFU tag for retailer transaction referece
     */
    public void setFFURetailerTransactionReference(String transRef) {
        setTagValueToFFU("F", transRef);
    }

    /**
     * Set a FFU tag for transaction offline
     */
    public void setFFUMaximumOfflineAmount(String offAmount) {
        setTagValueToFFU("G", offAmount);
    }
    public void setFFUMaximumOfflineTransactions(String offTrs) {
        setTagValueToFFU("H", offTrs);
    }
    public void setFFUMaximumDatabaseNumberOfDays(String dbNbDays) {
        setTagValueToFFU("I", dbNbDays);
    }

    /**
     * Set a FFU tag for application specific tags
     */
    public void setFFUApplicationSpecificTag(String appSpTag) {
	setTagValueToFFU("J", appSpTag);
    }

    /**
     * Set a FFU tag for cashback amount
     */
    public void setFFUCashbackAmount(String cashbackAmount){
        setTagValueToFFU("K", cashbackAmount);
    }

    /**
     * Set a FFU tag for supplementary amount
     */
    public void setFFUSupplementaryAmount(String supplAmount) {
        setTagValueToFFU("L", supplAmount);
    }

    /**
     * Set a FFU tag for customer reference
     */
    public void setFFUCustomerReference(String customerReference){
        setTagValueToFFU("zac", customerReference);       
    }
    /**
     * Set a FFU tag to disable DCC
     */
    public void setFFUDisableDCC(String disableDCC){
    	  setTagValueToFFU("zba", disableDCC);         
    }
    
    /**
     * Set a FFU tag to Disable cash back
     */
    public void setFFUDisableCashback(String disableCashback){
  	  setTagValueToFFU("zbb", disableCashback);         
  }
}
