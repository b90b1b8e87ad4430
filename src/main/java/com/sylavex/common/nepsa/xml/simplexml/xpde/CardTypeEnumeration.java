package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * No toString override, so a toString-based transform and parse use the constant name ("VISA").
 * Only fromValue matches the value text ("Visa").
 */
public enum CardTypeEnumeration {

    /**
     * Constant for Visa Card
     */
    VISA("Visa"),
    /**
     * Constant for Mastercard
     */
    MASTERCARD("Mastercard"),
    /**
     * Constant for Japan Credit Bureau (JCB) Card
     */
    JCB("Jcb"),
    /**
     * Constant for American Express Card
     */
    AMEX("Amex");

    private CardTypeEnumeration(String v) {
        value = v;
    }

    private String getValue() {
        return value;
    }

    private static CardTypeEnumeration parse(String string) {
        // Expects the exact constant name; unknown text throws IllegalArgumentException.
        return Enum.valueOf(CardTypeEnumeration.class, string);
    }

    /**
     * Case-sensitive match on the value text; returns null when none matches.
     */
    private static CardTypeEnumeration fromValue(String v) {
        for (CardTypeEnumeration c : CardTypeEnumeration.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

    private final String value;

}
