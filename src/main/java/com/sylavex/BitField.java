package com.sylavex;

/**
 * Positions are 1-based, so bit n is mask 1L << (n - 1). setBit(1) gives 0x1, and a following
 * setBit(3) gives 0x5. Position 0 and positions above 63 are rejected, so these methods never set
 * the top bit of the long.
 */
public final class BitField {
    /**
     * Current bit field, as a bit array.
     */
    public long bits;

    /**
     * Create a new BitField containing no bits set.
     */
    public BitField() {
        this.bits = 0;
    }

    /**
     * Initialize a new instance of the BitField class.
     *
     * @param value initial set of bits.
     */
    private BitField(long value) {
        bits = value;
    }

    /**
     * Test whether the given BitField contains the same or superset of bits.
     */
    private boolean containsAll(BitField field) {
        // An empty field is contained in every field, since 0 & x equals 0.
        long testBits = bits & field.bits;
        return testBits == field.bits;
    }

    /**
     * Clear, ie sets false, specified bit.
     *
     * @param bit bit position to clear (1-63).
     * @return the BitField object itself.
     */
    private BitField clearBit(int bit) {
        if (bit > 0 && bit <= 63) {
            bits = bits & ~(1L << (bit - 1));
            return this;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Clears the whole bitfield (unsets all bits)
     */
    private void clearAll() {
        bits = 0;
    }

    /**
     * Checks whether the specified bit is set or not.
     *
     * @param bit Bit position to test (1-63).
     * @return whether the bit is set or not.
     */
    private boolean testBit(int bit) {
        // Position 0 passes the range check but always reports false.
        if (bit < 0 || bit > 63) {
            throw new IndexOutOfBoundsException(Integer.toString(bit));
        } else {
            return bit != 0 && (bits & (1L << (bit - 1))) != 0;
        }
    }

    /**
     * Gets the current BitField as a bit-array.
     *
     * @return bits set in the BitField, as long.
     */
    public final long getBits() {
        return bits;
    }

    /**
     * Set, ie sets true, specified bit.
     *
     * @param bit Bit position to set (1-63).
     * @return the BitField object itself.
     */
    public final BitField setBit(int bit) {
        if (bit > 0 && bit <= 63) {
            bits = bits | (1L << (bit - 1));
            return this;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

}
