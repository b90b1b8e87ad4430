/*
 * Lists the means of payment types, ties each to the exact text used for it in XML, and looks up
 * the constant from that text.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public enum MeanOfPaymentTypeEnumeration {

    CARD("Card"), 
    CHEQUE("Cheque"), 
    MOBILE("Mobile"), 
    SBAN("SBAN"), 
    BBAN("BBAN");
    
    private final String value;

    private MeanOfPaymentTypeEnumeration(String v) {
        value = v;
    }

    private String getValue() {
        return value;
    }

    /**
     * Runs a case-sensitive linear search; unknown or null input returns null instead of throwing.
     */
    private static MeanOfPaymentTypeEnumeration fromValue(String v) {
        for (MeanOfPaymentTypeEnumeration c : MeanOfPaymentTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

}
