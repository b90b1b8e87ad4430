/*
 * Top-level request message: a required header, an optional security trailer string and a required
 * request body, each mapped as a child element.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;

public class XPDERequest {


    @Element
    private MessageHeader messageHeader;

    @Element(required = false)
    private String securityTrailer;

    @Element
    private RequestBody requestBody;

    @SuppressWarnings("unused")
    private void setSecurityTrailer(String securityTrailer) {
        this.securityTrailer = securityTrailer;
    }

    @SuppressWarnings("unused")
	private MessageHeader getMessageHeader() {
        return messageHeader;
    }

    @SuppressWarnings("unused")
	private String getSecurityTrailer() {
        return securityTrailer;
    }

    public final RequestBody getRequestBody() {
        return requestBody;
    }

    public final void setMessageHeader(MessageHeader messageHeader) {
        this.messageHeader = messageHeader;
    }

    public final void setRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

}
