/*
 * Represents one means of payment as Simple XML data. Identity, holder and date details are
 * attributes, while entry mode, protected content and complementary data are child elements. Only
 * some fields have public accessors: complementary data has both a getter and a setter, masked
 * account identifier has only a getter, and entry mode and type have only setters. The type is
 * stored as free text rather than as MeanOfPaymentTypeEnumeration, so nothing checks its value on
 * read.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class MeanOfPayment {

    /**
     * Every attribute and element in this class is optional, so an element with no content
     * deserializes with all fields null.
     */
    @Attribute(required = false)
    private String identifier;

    @Attribute(required = false)
    private String alias;

    @Attribute(required = false)
    private String accountIdentifier;

    @Attribute(required = false)
    private String maskedAccountIdentifier;

    @Attribute(required = false)
    private String holderName;

    @Attribute(required = false)
    private String effectiveDate;

    @Attribute(required = false)
    private String expirationDate;

    /**
     * Entry mode is mapped as a child element with text content, not as an attribute like the
     * identity fields around it.
     */
    @Element(required = false)
    private String entryMode;

    @Attribute(required = false)
    private String type;

    @Element(required = false)
    private String protectedContent;

    /**
     * This nested element's setters allow only one payment variant to be chosen; see
     * MeanOfPaymentComplementaryData.
     */
    @Element(required = false)
    private MeanOfPaymentComplementaryData complementaryData;

    private String getProtectedContent() {
        return protectedContent;
    }

    private void setProtectedContent(String protectedContent) {
        this.protectedContent = protectedContent;
    }

    private String getEntryMode() {
        return entryMode;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private String getIdentifier() {
        return identifier;
    }

    private void setAlias(String alias) {
        this.alias = alias;
    }

    private String getAlias() {
        return alias;
    }

    private void setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
    }

    private String getAccountIdentifier() {
        return accountIdentifier;
    }

    private void setMaskedAccountIdentifier(String maskedAccountIdentifier) {
        this.maskedAccountIdentifier = maskedAccountIdentifier;
    }

    private String getHolderName() {
        return holderName;
    }

    private void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    private String getEffectiveDate() {
        return effectiveDate;
    }

    private void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    private String getExpirationDate() {
        return expirationDate;
    }

    private void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }    

    private String getType() {
        return type;
    }

    /*
     * Getters and setters methods
     */
    public final MeanOfPaymentComplementaryData getComplementaryData() {
        return this.complementaryData;
    }

    public final void setComplementaryData(MeanOfPaymentComplementaryData complementaryData) {
        this.complementaryData = complementaryData;
    }

    public final void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public final String getMaskedAccountIdentifier() {
        return maskedAccountIdentifier;
    }

    /**
     * Stores any string without a check; the enum's wire texts differ from its constant names, for
     * example CARD is written as Card.
     */
    public final void setType(String type) {
        this.type = type;
    }
}
