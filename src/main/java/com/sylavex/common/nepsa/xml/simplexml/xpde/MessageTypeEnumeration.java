/*
 * Enumerates the message kinds and binds each to its wire text. toString returns that text, so
 * string concatenation or formatting yields the XML value rather than the constant name.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

public enum MessageTypeEnumeration {

    DEBIT("Debit"),
    /**
     * This wire text keeps its underscore, Debit_Differed, unlike the camel-case form of the other
     * multiword values.
     */
    DEBIT_DIFFERED("Debit_Differed"),
    REFUND("Refund"),
    REVERSAL("Reversal"),
    INITIAL_RESERVATION("InitialReservation"),
    ADDITIONAL_RESERVATION("AdditionalReservation"),
    ONE_TIME_RESERVATION("OneTimeReservation"),
    CLOSING_PAYMENT("ClosingPayment"),
    COMPLEMENTARY_PAYMENT("ComplementaryPayment"),
    REPRINT("Reprint"),
    REMOTE_PARAMETERIZATION("RemoteParameterization"),
    CLOSURE("Closure"),
    RECONCILIATION("Reconciliation"),
    REPORT("Report"),
    TRANSACTION_LIST("TransactionList"),
    LOYALTY("Loyalty"),
    SYSTEM("System"),
    LOGIN("Login"),
    LOGOUT("Logout"),
    GET_DATA("GetData"),
    SET_DATA("SetData"),
    ERROR("Error");
    
    private final String value;

    private MessageTypeEnumeration(String v) {
        value = v;
    }

    private String getValue() {
        return value;
    }

    /**
     * Matches the wire text exactly and case-sensitively: GetData finds GET_DATA, while GET_DATA
     * or getdata returns null.
     */
    private static MessageTypeEnumeration fromValue(String v) {
        for (MessageTypeEnumeration c : MessageTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }
    
    @Override
    public final String toString() {
        return value;
    }

}
