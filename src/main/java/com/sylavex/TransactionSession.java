package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

/**
 * What one card transaction gathers between its requests: the card's application (ADF) fields,
 * the bytes and tags the terminal gave for each step, the server's answers so far and the flags.
 * XpdeRequestBuilder reads it to build the next request.
 */
public final class TransactionSession {
    /** Null for a chip transaction whose application is described by the ADF fields below. */
    public byte[] chipData;
    public String counterText;
    public String extraAppTags;
    public String pinValue;
    public String referralReference;
    public String receiptLabel;
    public String appTagsHead;
    public String appTagsTail;
    public String appTagsFirst;
    public String appTagsSecond;
    public String aid;
    public String label;
    public String preferredName;
    public String priorityIndicator;
    public String languagePreference;
    public String issuerCodeTableIndex;
    public String authEmvTags;
    public String trmEmvTags;
    public String completionEmvTags;
    public byte[] firstBytes;
    public byte[] secondBytes;
    public byte[] authBytes;
    public byte[] authExtraBytes;
    public byte[] trmBytes;
    public byte[] trmExtraBytes;
    public byte[] fallbackBytes;
    public byte[] fallbackExtraBytes;
    public byte[] ticketBytes;
    public byte[] ticketExtraBytes;
    public Packet authPacket;
    public Packet extraPacket;
    /** Answers to the open-transaction, risk-management and authorization requests. */
    public XPDEResponse firstResponse;
    public XPDEResponse secondResponse;
    public XPDEResponse thirdResponse;
    public boolean forceTrmMode;
    public boolean pinRequired;
    /** 0 asks for the receipt in mode "01", any other value in mode "02". */
    public int receiptMode;

    private final FlagSet flags = new FlagSet();

    /** Never null: the same set for the whole transaction. */
    public FlagSet getFlags() {
        return flags;
    }
}
