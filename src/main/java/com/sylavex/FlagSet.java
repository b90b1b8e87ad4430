package com.sylavex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Set of flags stored as individual bits in a 10-byte array */
public final class FlagSet implements Iterable<Flag> {
	/** Byte array of flags */
	private byte[] bits = new byte[10];

	/** Create an empty flag set */
	public FlagSet() {
	}

	/**
	 * Create flag set from hex string
	 * 
	 * @param str
	 *            Hex string of flag bits
	 */
	public FlagSet(String str) {
		byte[] newBits = ByteCodec.fromHex(str);
		// Decoded bytes fill from index 0. Fewer than ten leave the rest zero; more than ten make
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(newBits, 0, bits, 0, newBits.length);
	}

	/**
	 * List set flags in order enumerated
	 * 
	 * @return Set flags in order enumerated
	 */
	public final List<Flag> listSetFlags() {
		List<Flag> set = new ArrayList<Flag>();

		// The result follows the order of Flag.all(), not bit order, and is a new list on each
		// call.
		for (Flag flag : Flag.all()) {
			if (hasFlag(flag)) {
				set.add(flag);
			}
		}

		return set;
	}

	/**
	 * Set flag
	 * 
	 * @param flag
	 *            Flag to be set
	 */
	public final void setFlag(Flag flag) {
		// byteNumber is 1-based (1 to 10) and bitPosition 1 to 8 selects bit bitPosition-1. For
		// example, byteNumber 3 with bitPosition 5 sets 0x10 in bits[2]. Other positions change
		// nothing.
		switch (flag.bitPosition) {
		case 1:
			bits[flag.byteNumber - 1] |= 0x01;
			break;
		case 2:
			bits[flag.byteNumber - 1] |= 0x02;
			break;
		case 3:
			bits[flag.byteNumber - 1] |= 0x04;
			break;
		case 4:
			bits[flag.byteNumber - 1] |= 0x08;
			break;
		case 5:
			bits[flag.byteNumber - 1] |= 0x10;
			break;
		case 6:
			bits[flag.byteNumber - 1] |= 0x20;
			break;
		case 7:
			bits[flag.byteNumber - 1] |= 0x40;
			break;
		case 8:
			bits[flag.byteNumber - 1] |= 0x80;
			break;
		}
	}

	/**
	 * Clear flag
	 * 
	 * @param flag
	 *            Flag to be cleared
	 */
	public final void clearFlag(Flag flag) {
		switch (flag.bitPosition) {
		case 1:
			// Each mask keeps every bit except the chosen one. The compound assignment narrows the
			// int result back to byte.
			bits[flag.byteNumber - 1] &= 0xFE;
			break;
		case 2:
			bits[flag.byteNumber - 1] &= 0xFD;
			break;
		case 3:
			bits[flag.byteNumber - 1] &= 0xFB;
			break;
		case 4:
			bits[flag.byteNumber - 1] &= 0xF7;
			break;
		case 5:
			bits[flag.byteNumber - 1] &= 0xEF;
			break;
		case 6:
			bits[flag.byteNumber - 1] &= 0xDF;
			break;
		case 7:
			bits[flag.byteNumber - 1] &= 0xBF;
			break;
		case 8:
			bits[flag.byteNumber - 1] &= 0x7F;
			break;
		}
	}

	/**
	 * Has flag set
	 * 
	 * @param flag
	 *            Flag to check
	 * @return True if flag is set, false if not
	 */
	public final boolean hasFlag(Flag flag) {
		boolean flagSet = true;

		// Any position other than 1 to 7, including out-of-range ones, is tested against 0x80.
		switch (flag.bitPosition) {
		case 1:
			if ((bits[flag.byteNumber - 1] & 0x01) == 0) {
				flagSet = false;
			}
			break;
		case 2:
			if ((bits[flag.byteNumber - 1] & 0x02) == 0) {
				flagSet = false;
			}
			break;
		case 3:
			if ((bits[flag.byteNumber - 1] & 0x04) == 0) {
				flagSet = false;
			}
			break;
		case 4:
			if ((bits[flag.byteNumber - 1] & 0x08) == 0) {
				flagSet = false;
			}
			break;
		case 5:
			if ((bits[flag.byteNumber - 1] & 0x10) == 0) {
				flagSet = false;
			}
			break;
		case 6:
			if ((bits[flag.byteNumber - 1] & 0x20) == 0) {
				flagSet = false;
			}
			break;
		case 7:
			if ((bits[flag.byteNumber - 1] & 0x40) == 0) {
				flagSet = false;
			}
			break;
		default:
			if ((bits[flag.byteNumber - 1] & 0x80) == 0) {
				flagSet = false;
			}
			break;
		}

		return flagSet;
	}

	@Override
	public final Iterator<Flag> iterator() {
		// The iterator walks a snapshot taken now, so flags set or cleared afterwards are not
		// seen.
		return new FlagIterator<Flag>(this);
	}

	@Override
	public final String toString() {
		// All ten bytes are encoded, trailing zero bytes included.
		return ByteCodec.toHex(bits);
	}
}
