/*
 * Sets four flags, checks the ten-byte hex string they give, reads that string back, and checks
 * the listing, clear and test operations.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Flags travel as ten bytes of hex under tag 0xDFE302: byte number and bit position of each. */
public class FlagSetTest {

    @Test
    public void eachFlagIsOneBitOfItsByte() {
        FlagSet flags = new FlagSet();
        flags.setFlag(Flag.FOREIGN_CURRENCY);
        flags.setFlag(Flag.LUHN_KEY_INVALID);
        flags.setFlag(Flag.REFERRAL_DONE);
        flags.setFlag(Flag.PIN_ONLINE_REQUIRED);
        // The four flags land in three bytes: two share byte 0 (0x80 | 0x01 = 0x81), one sets 0x10
        // in byte 6 and one sets 0x04 in byte 7.
        assertEquals("81" + "00" + "00" + "00" + "00" + "00" + "10" + "04" + "00" + "00", flags.toString());

        FlagSet read = new FlagSet(flags.toString());
        // The flags read back come out in the order they were set here.
        assertEquals(Arrays.asList(Flag.FOREIGN_CURRENCY, Flag.LUHN_KEY_INVALID, Flag.REFERRAL_DONE, Flag.PIN_ONLINE_REQUIRED),
                read.listSetFlags());
        read.clearFlag(Flag.FOREIGN_CURRENCY);
        assertFalse(read.hasFlag(Flag.FOREIGN_CURRENCY));
        assertTrue(read.hasFlag(Flag.LUHN_KEY_INVALID));
        assertFalse(read.hasFlag(Flag.TRANSACTION_NOT_ALLOWED));
    }
}
