/*
 * Identifies a transaction by a required identifier attribute with public accessors, plus an
 * optional local time attribute reachable only through private Lombok accessors.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Attribute;

public class SystemTransactionIdentifier {
    /**
     * Marked required, so Simple XML rejects input that lacks this attribute.
     */
    @Attribute(required = true)
    private String transactionIdentifier;
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Attribute(required = false)
    private String transactionLocalTime;

    public final String getTransactionIdentifier() {
        return transactionIdentifier;
    }

    public final void setTransactionIdentifier(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }
}
