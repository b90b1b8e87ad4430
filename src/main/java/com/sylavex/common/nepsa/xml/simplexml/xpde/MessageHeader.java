/*
 * Carries the routing and protocol attributes of a message header, which Simple writes as XML
 * attributes on a single element. Message type, protocol version and service sequence number keep
 * Simple's default required setting, so reading fails without them; the other attributes are
 * optional. Message type and merchant identifier have public getters and setters, while protocol
 * version, protocol mode, sub message type and sequence number have only public setters. The
 * terminal, payment system and extended identifiers are reached only through field reflection.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

public class MessageHeader {

    @Attribute(required = false)
    private String terminalIdentifier;

    /**
     * No required flag is given, so Simple's default makes this attribute mandatory on both read
     * and write.
     */
    @Attribute
    private String messageType;

    @Attribute
    private String protocolVersion;

    /**
     * The sequence number is held as a string, so no numeric parsing or range check applies to it.
     */
    @Attribute
    private String serviceSequenceNumber;

    @Attribute(required = false)
    private String merchantIdentifier;

    @Attribute(required = false)
    private String paymentSystemIdentifier;

    @Attribute(required = false)
    private String extendedIdentifier;

    @Attribute(required = false)
    private String protocolMode;

    @Attribute(required = false)
    private String subMessageType;

    /**
     * Simple creates the header through this no-argument constructor when reading XML.
     */
    public MessageHeader() {
    }


    private String getProtocolVersion() {
        return protocolVersion;
    }

    private String getProtocolMode() {
        return protocolMode;
    }

    private String getSubMessageType() {
        return subMessageType;
    }


    private String getServiceSequenceNumber() {
        return serviceSequenceNumber;
    }

    private String getTerminalIdentifier() {
        return terminalIdentifier;
    }

    private void setTerminalIdentifier(String terminalIdentifier) {
        this.terminalIdentifier = terminalIdentifier;
    }

    private String getPaymentSystemIdentifier() {
        return paymentSystemIdentifier;
    }

    private void setPaymentSystemIdentifier(String paymentSystemIdentifier) {
        this.paymentSystemIdentifier = paymentSystemIdentifier;
    }

    private String getExtendedIdentifier() {
        return extendedIdentifier;
    }

    private void setExtendedIdentifier(String extendedIdentifier) {
        this.extendedIdentifier = extendedIdentifier;
    }

    
    /*
     * Getters and setters methods
     */
    public final String getMessageType() {
        return messageType;
    }

    public final void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public final String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public final void setProtocolMode(String protocolMode) {
        this.protocolMode = protocolMode;
    }

    /*
     * Setters methods only
     */
    public final void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public final void setSubMessageType(String subMessageType) {
        this.subMessageType = subMessageType;
    }

    public final void setServiceSequenceNumber(String serviceSequenceNumber) {
        this.serviceSequenceNumber = serviceSequenceNumber;
    }

    public final void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }
}
