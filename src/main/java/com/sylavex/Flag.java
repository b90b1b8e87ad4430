/*
 * Declares status flags as enum constants, each fixed at construction to a pair of public numbers:
 * the byte it belongs to and the bit position inside that byte. Nothing here turns a pair into a
 * mask or reads a bitmap. The pair is only stored and exposed through the two fields, and ordinal
 * order follows byte number, then descending position.
 */
package com.sylavex;

/**
 * Each flag is addressed by a byte number and a bit position inside it. Byte numbers run 1 to 8 and
 * bit positions 1 to 8, and no two constants share a pair. Within a byte, positions are listed from
 * 8 downward, and some positions are unused.
 */
public enum Flag {
    /**
     * Bytes 1 and 3 use all eight positions, so a new flag cannot join either of them.
     */
    FOREIGN_CURRENCY                        (0x01, 0x08),
    TRANSACTION_NOT_ALLOWED                 (0x01, 0x07),
    UNKNOWN_SERVICE_CODE                    (0x01, 0x06),
    WRONG_ENTRY_MODE                        (0x01, 0x05),
    PAN_LENGTH_INVALID                      (0x01, 0x04),
    CARD_EXPIRED                            (0x01, 0x03),
    CARD_NOT_YET_VALID                      (0x01, 0x02),
    LUHN_KEY_INVALID                        (0x01, 0x01),
    /**
     * Byte 2 leaves position 1 free.
     */
    AMOUNT_TOO_LOW                          (0x02, 0x08),
    AMOUNT_TOO_HIGH                         (0x02, 0x07),
    AMOUNT_ABOVE_FLOOR_LIMIT                (0x02, 0x06),
    CUMULATED_AMOUNT_ABOVE_FLOOR_LIMIT      (0x02, 0x05),
    ALEA_CALL                               (0x02, 0x04),
    BIN_UNKNOWN                             (0x02, 0x03),
    ONLINE_CARD_ISSUER_SERVICE_CODE         (0x02, 0x02),
    BIN_WATCHED                             (0x03, 0x08),
    BIN_REFUSED                             (0x03, 0x07),
    BIN_FORBIDDEN                           (0x03, 0x06),
    CARD_WATCHED                            (0x03, 0x05),
    CARD_REFUSED                            (0x03, 0x04),
    CARD_FORBIDDEN                          (0x03, 0x03),
    ONLINE_CARD_REFUSED                     (0x03, 0x02),
    ONLINE_CARD_FORBIDDEN                   (0x03, 0x01),
    /**
     * Byte 4 leaves positions 5, 4 and 1 free.
     */
    ONLINE_TEMINAL                          (0x04, 0x08),
    ARQC_CARD                               (0x04, 0x07),
    FORCED_ONLINE_MERCHANT                  (0x04, 0x06),
    AUTHORIZATION_INCIDENT                  (0x04, 0x03),
    REFERRAL_REFUSED                        (0x04, 0x02),
    /**
     * Byte 5 leaves positions 7 and 6 free.
     */
    UNKNOWN_CURRENCY                        (0x05, 0x08),
    TRANSACTION_NOT_FOUND                   (0x05, 0x05),
    FORCED_BEFORE_CALL                      (0x05, 0x04),
    FORCED_AFTER_CALL                       (0x05, 0x03),
    DIFFERED                                (0x05, 0x02),
    DOUBLE_AUTHENTIFICATION_AMOUNT_REACHED  (0x05, 0x01),
    /**
     * Byte 6 leaves position 8 free, byte 7 leaves 3 to 1 free and byte 8 leaves 2 and 1 free.
     */
    PROCESSING_ERROR                        (0x06, 0x07),
    CARD_REMOVED                            (0x06, 0x06),
    USER_ABORT                              (0x06, 0x05),
    MERCHANT_ABORT                          (0x06, 0x04),
    AUTHORIZATION_REFERRAL                  (0x06, 0x03),
    AUTHORIZATION_REFUSED                   (0x06, 0x02),
    AUTHORIZATION_FORBIDDEN                 (0x06, 0x01),
    TEST_CARD                               (0x07, 0x08),
    CHIP_MUST_BE_USED                       (0x07, 0x07),
    ALREADY_VOIDED                          (0x07, 0x06),
    REFERRAL_DONE                           (0x07, 0x05),
    PARAMETERIZATION_NEEDED                 (0x07, 0x04),
    PRE_AUTO                                (0x08, 0x08),
    EXCHANGE_RATE_DONE                      (0x08, 0x07),
    EXCHANGE_RATE_REFUSED                   (0x08, 0x06),
    EXCHANGE_RATE_INCIDENT                  (0x08, 0x05),
    DUPLICATE_TRS                           (0x08, 0x04),
    PIN_ONLINE_REQUIRED                     (0x08, 0x03);

    /**
     * Both fields are final, so a constant's pair cannot change at run time. A new constant must
     * take a pair that no other constant uses.
     */
    public final int byteNumber;
    public final int bitPosition;

    Flag(final int i, final int j) {
        byteNumber = i;
        bitPosition = j;
    }

    /**
     * Enum.valueOf needs the exact constant name. It throws IllegalArgumentException for an
     * unknown name and NullPointerException for null.
     */
    private static Flag byName(final String v) {
        return Enum.valueOf(Flag.class, v);
    }

    /**
     * Returns the constants in declaration order as an array the caller may change without
     * affecting the enum.
     */
    public static Flag[] all() {
        return Flag.values().clone();
    }
}
