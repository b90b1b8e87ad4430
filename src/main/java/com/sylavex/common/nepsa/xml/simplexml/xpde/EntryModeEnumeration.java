package com.sylavex.common.nepsa.xml.simplexml.xpde;

/**
 * No value text and no toString override, so the XML text is the constant name itself. Renaming a
 * constant changes the text it reads and writes.
 */
public enum EntryModeEnumeration {

    ENTRY_MODE_KEYED,
    ENTRY_MODE_MANUAL,
    ENTRY_MODE_FILE,
    /**
     * Constant for Scanned entry mode
     */
    ENTRY_MODE_SCANNED,
    /**
     * Constant for Magstripe only entry mode(pre chip based)
     */
    ENTRY_MODE_MAGSTRIPE,
    /**
     * Constant for Magstripe fallback(for the case where a reader having chip option choose to fall back mag-stripe mode because the ICC chip is no read)
     */
    ENTRY_MODE_MAGSTRIPE_FALLBACK,
    ENTRY_MODE_ICC,
    ENTRY_MODE_SYNC_ICC,
    ENTRY_MODE_TAPPED,
    /**
     * Constant for Simplified processes applicable to contactless network.Entries via NFC device RF antenna for:
     * Transport Card, personal data transfer (MIFARE 1K/4K), identification token (eg. UCMF-RACE), promotional tokens
     * and coupons, virtual wallets, etc
     */
    ENTRY_MODE_NFC,
    /**
     * Constant for Dedicated to contactless Payment applications
     */
    ENTRY_MODE_EMV_CONTACTLESS,
    /**
     * Constant for Dedicated to mobile payment ( mobile means: Mobile Phone, MPDA, etc )
     */
    ENTRY_MODE_MOBILE,
    /**
     * Constant for Dedicated to contactless payment applications(e-passport, DAP, PayPass)
     */
    ENTRY_MODE_RFID;

    /**
     * Case-sensitive on the constant name. Unknown text throws IllegalArgumentException, and null
     * throws NullPointerException.
     */
    private static EntryModeEnumeration parse(String string) {
        return Enum.valueOf(EntryModeEnumeration.class, string);
    }

}
