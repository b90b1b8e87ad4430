/*
 * Describes a point-of-sale context as a Simple XML element: a numeric POS number, three optional
 * identifier attributes and four optional lists of identifier strings. Each list is inline, so its
 * items appear as repeated child elements named after the list itself, with no wrapper element.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Context {

    /**
     * Read as BigDecimal, so a non-numeric posNumber attribute makes reading fail.
     */
    private @Attribute (required = false) BigDecimal posNumber;

    private @Attribute (required = false) String storeIdentifier;

    private @Attribute (required = false) String merchantIdentifier;

    private @Attribute (required = false) String applicationIdentifier;

    /**
     * Each string becomes one element whose text is the value; two identifiers give two sibling
     * positiveApplicationIdentifierList elements. Starts empty rather than null.
     */
    @ElementList(required = false, inline = true, entry = "positiveApplicationIdentifierList")
    private List<String> positiveApplicationIdentifierList = new ArrayList<String>();

    /**
     * Same layout as the positive list; the positive and negative lists are independent and
     * nothing here checks one against the other.
     */
    @ElementList(required = false, inline = true, entry = "negativeApplicationIdentifierList")
    private List<String> negativeApplicationIdentifierList = new ArrayList<String>();

    @ElementList(required = false, inline = true, entry = "positiveMerchantIdentifierList")
    private List<String> positiveMerchantIdentifierList = new ArrayList<String>();

    @ElementList(required = false, inline = true, entry = "negativeMerchantIdentifierList")
    private List<String> negativeMerchantIdentifierList = new ArrayList<String>();


    //Getters / Setters
    public final BigDecimal getPosNumber() {
        return posNumber;
    }

    /**
     * Only posNumber and storeIdentifier have public setters; the other fields have private ones.
     */
    public final void setPosNumber(BigDecimal posNumber) {
        this.posNumber = posNumber;
    }

    private String getStoreIdentifier() {
        return storeIdentifier;
    }

    public final void setStoreIdentifier(String storeIdentifier) {
        this.storeIdentifier = storeIdentifier;
    }

    private String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    private void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    private String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    private void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    private List<String> getPositiveApplicationIdentifierList() {
        return positiveApplicationIdentifierList;
    }

    /**
     * Keeps the passed list itself rather than a copy, so later changes by the caller show
     * through; the same holds for the other list setters.
     */
    private void setPositiveApplicationIdentifierList(List<String> positiveApplicationIdentifierList) {
        this.positiveApplicationIdentifierList = positiveApplicationIdentifierList;
    }

    private List<String> getNegativeApplicationIdentifierList() {
        return negativeApplicationIdentifierList;
    }

    private void setNegativeApplicationIdentifierList(List<String> negativeApplicationIdentifierList) {
        this.negativeApplicationIdentifierList = negativeApplicationIdentifierList;
    }

    private List<String> getPositiveMerchantIdentifierList() {
        return positiveMerchantIdentifierList;
    }

    private void setPositiveMerchantIdentifierList(List<String> positiveMerchantIdentifierList) {
        this.positiveMerchantIdentifierList = positiveMerchantIdentifierList;
    }

    private List<String> getNegativeMerchantIdentifierList() {
        return negativeMerchantIdentifierList;
    }

    private void setNegativeMerchantIdentifierList(List<String> negativeMerchantIdentifierList) {
        this.negativeMerchantIdentifierList = negativeMerchantIdentifierList;
    }
}
