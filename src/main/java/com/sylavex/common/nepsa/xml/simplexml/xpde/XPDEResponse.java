/*
 * Top-level response message with the same header and trailer fields as XPDERequest, but carrying
 * a ResponseBody. Header and body have public getters only, because their setters are private.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;

public class XPDEResponse {

    /**
     * Required by default, so a response lacking messageHeader or responseBody cannot be read into
     * this class.
     */
    @Element
    private MessageHeader messageHeader;

    @Element(required = false)
    private String securityTrailer;

    @Element
    private ResponseBody responseBody;

    @SuppressWarnings("unused")
	private void setMessageHeader(MessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    @SuppressWarnings("unused")
    private void setResponseBody(ResponseBody responseBody) {
        this.responseBody = responseBody;
    }

    @SuppressWarnings("unused")
	private void setSecurityTrailer(String securityTrailer) {
        this.securityTrailer = securityTrailer;
    }

    @SuppressWarnings("unused")
	private String getSecurityTrailer() {
        return securityTrailer;
    }

    public final MessageHeader getMessageHeader() {
        return messageHeader;
    }

    public final ResponseBody getResponseBody() {
        return responseBody;
    }
}
