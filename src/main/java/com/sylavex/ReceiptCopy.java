/*
 * Labels receipt copies with fixed codes 0 to 5 in declaration order, so getCode currently equals
 * ordinal(); reordering constants would break that match.
 */
package com.sylavex;

public enum ReceiptCopy {
    UNKNOWN(0),
    MERCHANT(1),
    CUSTOMER(2),
    MERCHANT_REPRINT(3),
    CUSTOMER_REPRINT(4),
    CUSTOMER_HANDWRITTEN(5);

    private int code;

    ReceiptCopy(final int code) {
        this.code = code;
    }

    private static ReceiptCopy byName(final String v) {
        return Enum.valueOf(ReceiptCopy.class, v);
    }

    private static ReceiptCopy[] all() {
        return ReceiptCopy.values().clone();
    }

    public final int getCode() {
        return code;
    }
}
