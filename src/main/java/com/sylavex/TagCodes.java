/*
 * Holds EMV tag numbers as private static int fields, each named after its own hexadecimal value,
 * so TAG_9F02 holds 0x9F02. One-byte tags come first, then two-byte tags grouped by their leading
 * byte: 0x5F, then 0x9F, with 0xBF0C last. The fields are not final, so code inside the class
 * could reassign them, and each value belongs to the class rather than to an instance.
 */
package com.sylavex;

// EMV tag numbers.
public final class TagCodes {
    /**
     * One-byte tags. Under BER-TLV, which EMV uses, a first byte whose low five bits are not all
     * set is a complete tag; 0x42, for example, has low bits 00010.
     */
    private static int TAG_42 = 0x42;
    private static int TAG_4F = 0x4F;
    private static int TAG_50 = 0x50;
    private static int TAG_57 = 0x57;
    private static int TAG_5A = 0x5A;
    private static int TAG_61 = 0x61;
    /**
     * Values whose first byte has the 0x20 bit set, such as 0x6F, 0x70, 0x77 and 0xA5, are
     * constructed tags under BER-TLV. Their value is itself a sequence of TLV entries, not raw
     * data.
     */
    private static int TAG_6F = 0x6F;
    private static int TAG_70 = 0x70;
    private static int TAG_71 = 0x71;
    private static int TAG_72 = 0x72;
    private static int TAG_73 = 0x73;
    private static int TAG_77 = 0x77;
    /**
     * From 0x80 the two high bits of the byte are 10, which BER-TLV reserves for context-specific
     * tags. Every value from 0x80 to 0x9D here is still one byte long, because none has all five
     * low bits set.
     */
    private static int TAG_80 = 0x80;
    private static int TAG_81 = 0x81;
    private static int TAG_82 = 0x82;
    private static int TAG_83 = 0x83;
    private static int TAG_84 = 0x84;
    private static int TAG_86 = 0x86;
    private static int TAG_87 = 0x87;
    private static int TAG_88 = 0x88;
    private static int TAG_89 = 0x89;
    private static int TAG_8A = 0x8A;
    private static int TAG_8C = 0x8C;
    private static int TAG_8D = 0x8D;
    private static int TAG_8E = 0x8E;
    private static int TAG_8F = 0x8F;
    private static int TAG_90 = 0x90;
    private static int TAG_91 = 0x91;
    private static int TAG_92 = 0x92;
    private static int TAG_93 = 0x93;
    private static int TAG_94 = 0x94;
    private static int TAG_95 = 0x95;
    private static int TAG_97 = 0x97;
    private static int TAG_98 = 0x98;
    private static int TAG_99 = 0x99;
    private static int TAG_9A = 0x9A;
    private static int TAG_9B = 0x9B;
    private static int TAG_9C = 0x9C;
    private static int TAG_9D = 0x9D;
    private static int TAG_A5 = 0xA5;
    /**
     * Two-byte tags. A leading byte of 0x5F has its low five bits all set, which under BER-TLV
     * means the tag continues into the next byte, so 0x5F20 is read as the pair 0x5F, 0x20.
     */
    private static int TAG_5F20 = 0x5F20;
    private static int TAG_5F24 = 0x5F24;
    private static int TAG_5F25 = 0x5F25;
    private static int TAG_5F28 = 0x5F28;
    private static int TAG_5F2A = 0x5F2A;
    private static int TAG_5F2D = 0x5F2D;
    private static int TAG_5F30 = 0x5F30;
    private static int TAG_5F34 = 0x5F34;
    private static int TAG_5F36 = 0x5F36;
    private static int TAG_5F50 = 0x5F50;
    private static int TAG_5F53 = 0x5F53;
    private static int TAG_5F54 = 0x5F54;
    private static int TAG_5F55 = 0x5F55;
    private static int TAG_5F56 = 0x5F56;
    private static int TAG_5F57 = 0x5F57;
    /**
     * The 0x9F group follows the same two-byte rule with a context-specific leading byte. The list
     * skips values such as 0x9F0A, 0x9F0C and 0x9F19, so it is not a contiguous range.
     */
    private static int TAG_9F01 = 0x9F01;
    private static int TAG_9F02 = 0x9F02;
    private static int TAG_9F03 = 0x9F03;
    private static int TAG_9F04 = 0x9F04;
    private static int TAG_9F05 = 0x9F05;
    private static int TAG_9F06 = 0x9F06;
    private static int TAG_9F07 = 0x9F07;
    private static int TAG_9F08 = 0x9F08;
    private static int TAG_9F09 = 0x9F09;
    private static int TAG_9F0B = 0x9F0B;
    private static int TAG_9F0D = 0x9F0D;
    private static int TAG_9F0E = 0x9F0E;
    private static int TAG_9F0F = 0x9F0F;
    private static int TAG_9F10 = 0x9F10;
    private static int TAG_9F11 = 0x9F11;
    private static int TAG_9F12 = 0x9F12;
    private static int TAG_9F13 = 0x9F13;
    private static int TAG_9F14 = 0x9F14;
    private static int TAG_9F15 = 0x9F15;
    private static int TAG_9F16 = 0x9F16;
    private static int TAG_9F17 = 0x9F17;
    private static int TAG_9F18 = 0x9F18;
    private static int TAG_9F1A = 0x9F1A;
    private static int TAG_9F1B = 0x9F1B;
    private static int TAG_9F1C = 0x9F1C;
    private static int TAG_9F1D = 0x9F1D;
    private static int TAG_9F1E = 0x9F1E;
    private static int TAG_9F1F = 0x9F1F;
    private static int TAG_9F20 = 0x9F20;
    private static int TAG_9F21 = 0x9F21;
    private static int TAG_9F22 = 0x9F22;
    private static int TAG_9F23 = 0x9F23;
    private static int TAG_9F26 = 0x9F26;
    private static int TAG_9F27 = 0x9F27;
    private static int TAG_9F2D = 0x9F2D;
    private static int TAG_9F2E = 0x9F2E;
    private static int TAG_9F2F = 0x9F2F;
    private static int TAG_9F32 = 0x9F32;
    private static int TAG_9F33 = 0x9F33;
    private static int TAG_9F34 = 0x9F34;
    private static int TAG_9F35 = 0x9F35;
    private static int TAG_9F36 = 0x9F36;
    private static int TAG_9F37 = 0x9F37;
    private static int TAG_9F38 = 0x9F38;
    private static int TAG_9F39 = 0x9F39;
    private static int TAG_9F3A = 0x9F3A;
    private static int TAG_9F3B = 0x9F3B;
    private static int TAG_9F3C = 0x9F3C;
    private static int TAG_9F3D = 0x9F3D;
    private static int TAG_9F40 = 0x9F40;
    private static int TAG_9F41 = 0x9F41;
    private static int TAG_9F42 = 0x9F42;
    private static int TAG_9F43 = 0x9F43;
    private static int TAG_9F44 = 0x9F44;
    private static int TAG_9F45 = 0x9F45;
    private static int TAG_9F46 = 0x9F46;
    private static int TAG_9F47 = 0x9F47;
    private static int TAG_9F48 = 0x9F48;
    private static int TAG_9F49 = 0x9F49;
    private static int TAG_9F4A = 0x9F4A;
    private static int TAG_9F4B = 0x9F4B;
    private static int TAG_9F4C = 0x9F4C;
    private static int TAG_9F4D = 0x9F4D;
    private static int TAG_9F4E = 0x9F4E;
    private static int TAG_9F4F = 0x9F4F;
    private static int TAG_9F53 = 0x9F53;
    /**
     * 0xBF0C combines both rules: 0xBF is a constructed, context-specific leading byte with its
     * low five bits set, so this two-byte tag names a template.
     */
    private static int TAG_BF0C = 0xBF0C;
}
