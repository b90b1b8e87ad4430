/*
 * Holds a customer's identifying attributes and the means of payment attached to them, mapped to a
 * Simple XML element; every attribute is optional and stays null when absent.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Customer {

    private @Attribute(required = false) String identifier;

    private @Attribute(required = false) String merchantIdentifier;

    private @Attribute(required = false) String name;

    private @Attribute(required = false) String mailAddress;

    private @Attribute(required = false) String ipAddress;


    /**
     * Inline list: each MeanOfPayment appears as a meanOfPaymentList child directly inside the
     * customer element, and the field starts as an empty list.
     */
    @ElementList(required = false, inline = true, entry = "meanOfPaymentList")
    private List<MeanOfPayment> meanOfPaymentList = new ArrayList<MeanOfPayment>();


    //Getters / Setters
    private String getIdentifier() {
        return identifier;
    }

    private void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    private String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    private void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    private String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    private String getMailAddress() {
        return mailAddress;
    }

    private void setMailAddress(String mailAddress) {
        this.mailAddress = mailAddress;
    }

    private String getIpAddress() {
        return ipAddress;
    }

    private void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /**
     * Returns the live list, so adding to it changes what is written; this getter and its setter
     * are the only public methods of the class.
     */
    public final List<MeanOfPayment> getMeanOfPaymentList() {
        return meanOfPaymentList;
    }

    public final void setMeanOfPaymentList(List<MeanOfPayment> meanOfPaymentList) {
        this.meanOfPaymentList = meanOfPaymentList;
    }
}
