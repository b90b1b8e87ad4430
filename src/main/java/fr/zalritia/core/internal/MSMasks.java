/*
 * Bit flags for message categories, each a distinct power of two, so several can be ORed into one
 * int and tested against a Message's what; for example createMask(PRINTER, BT) gives 0x12, and no
 * arguments give 0, which MSHandler treats as accepting everything.
 */
package fr.zalritia.core.internal;

public class MSMasks {

	public static final int INTERNET = 0x1;
	public static final int PRINTER = 0x2;
	public static final int TPV = 0x4;
	public static final int EDI = 0x8;
	public static final int BT = 0x10;
	public static final int DATA = 0x20;
	public static final int INFO = 0x40;
	public static final int IMAGE_ARTICLE = 0x80;
	public static final int UPDATE_STOCK = 0x100;

	public static int createMask(int... mask) {
		int i = 0;
		for (int anInt : mask)
			i |= anInt;
		return i;
	}
}
