/*
 * Holds two optional transaction identifiers, merchant and payment, as child elements. @Order
 * writes paymentTransactionIdentifier before merchantTransactionIdentifier, although the fields
 * are declared the other way round.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

@Order(elements={"paymentTransactionIdentifier", "merchantTransactionIdentifier"})
public class TransactionIdentifierData {

    @Element(required = false)
    private SystemTransactionIdentifier merchantTransactionIdentifier;

    @Element(required = false)
    private SystemTransactionIdentifier paymentTransactionIdentifier;

    // The payment identifier can be read publicly, but it is set only from inside this class or by
    // the XML mapping. The merchant identifier has both a public getter and a public setter.
    @SuppressWarnings("unused")
	private void setPaymentTransactionIdentifier(SystemTransactionIdentifier p) {
        this.paymentTransactionIdentifier = p;
    }

    public final SystemTransactionIdentifier getPaymentTransactionIdentifier() {
        return paymentTransactionIdentifier;
    }

    public final void setMerchantTransactionIdentifier(SystemTransactionIdentifier merchantTransactionIdentifier) {
        this.merchantTransactionIdentifier = merchantTransactionIdentifier;
    }

    public final SystemTransactionIdentifier getMerchantTransactionIdentifier() {
        return merchantTransactionIdentifier;
    }
}
