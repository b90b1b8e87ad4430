/*
 * Builds an XPDE answer as XML whose attributes and list entries carry hex TLV strings, then
 * parses it with Simple XML's Persister. It applies the result to a fresh transaction context and
 * checks each value the context derives. The TLV hex comes from TlvCodec, so these expectations
 * rest on its encoding.
 */
package com.sylavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.Arrays;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/** An XPDE answer read as LoadBalancedClient reads it, then applied to the transaction context. */
public class TransactionContextTest {

    /**
     * Encodes a single element with a hex value and returns its TLV hex.
     */
    private static String tlv(int tag, String valueHex) {
        TlvCodec codec = new TlvCodec();
        codec.putValue(tag, valueHex);
        return codec.toString();
    }

    @Test
    public void answerFieldsLandInTheContext() throws Exception {
        // Each currency entry holds code bytes, a number and a fraction. 03D2 = 978 and 0348 =
        // 840, which gives the expected EUR:978:2;USD:840:2, with entries joined by semicolons in
        // list order.
        String eur = tlv(0xDFE34B, "455552") + tlv(0xDFE24A, "03D2") + tlv(0xDFE229, "02");
        String usd = tlv(0xDFE34B, "555344") + tlv(0xDFE24A, "0348") + tlv(0xDFE229, "02");
        String aid = tlv(0xDFE375, "A0000000421010") + tlv(0xDFE376, "4342") + tlv(0xDFE27A, "01");
        // The sequence value 7 sits two containers deep, under FFE358 and then FFE353, so the
        // context has to descend through nested TLVs to reach this DFE27A. The AID entry's own
        // DFE27A of 01 is expected as the AID index, not as the sequence.
        String appTags = tlv(0xFFE358, tlv(0xFFE353, tlv(0xDFE27A, "07"))) + tlv(0xDFE18103, "00") + tlv(0xDFE18105, "01");
        String xml = "<XPDEResponse><messageHeader messageType=\"Debit\" protocolVersion=\"1\" serviceSequenceNumber=\"3\" merchantIdentifier=\"M1\"/>"
                + "<responseBody><globalStatus result=\"Refused\"><extendedResultList>25</extendedResultList><extendedResultList>3</extendedResultList></globalStatus>"
                + "<transactionDataList appTags=\"" + appTags + "\" emvTags=\"" + tlv(0x9F1A, "0250") + tlv(0x95, "00") + "\">"
                + "<user token=\"tok\"/>"
                + "<parameterFileList><headerParameterFile tableName=\"EMV_ICC_AID_PosMate\" checksum=\"c1\"/><appTagsList>" + aid + "</appTagsList></parameterFileList>"
                + "<parameterFileList><headerParameterFile tableName=\"Currency\"/><appTagsList>" + eur + "</appTagsList><appTagsList>" + usd + "</appTagsList></parameterFileList>"
                + "</transactionDataList></responseBody></XPDEResponse>";
        XPDEResponse response = new Persister(new EnumMatcher(), new Format(0)).read(XPDEResponse.class, xml);

        SylavexTransactionContext context = new SylavexTransactionContext("user", "12345678", "t3.1.0");
        context.applyResponse(response);
        assertEquals("Refused", context.getGlobalStatus());
        assertEquals(Arrays.asList(25, 3), context.getExtendedResults());
        assertEquals("M1", context.getMerchantIdentifier());
        assertEquals("tok", context.getUserToken());
        assertEquals("EUR:978:2;USD:840:2", context.getCurrencies());
        assertEquals("CB", context.getAidName());
        assertEquals(1, context.getAidIndex());
        // The checksum is taken from the headerParameterFile of the table named
        // EMV_ICC_AID_PosMate.
        assertEquals("c1", context.getEmvIccAidFile().getChecksum());
        assertEquals(7, context.getSequence());
        assertFalse(context.isApproved());
        assertTrue(context.isOnline());
        // 0x250 is the value carried under 9F1A in emvTags.
        assertEquals(0x250, context.getResultCode());
    }
}
