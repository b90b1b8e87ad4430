/*
 * Models a response body for Simple XML: a required global status, an optional inline transaction
 * list, and optional print output, data response and raw byte elements. Public getters expose
 * status, transactions and print output; every setter is private.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class ResponseBody {
    @Setter(AccessLevel.PRIVATE)
    @Element(required = true)
    private Status globalStatus;
    /**
     * Items are written inline as sibling transactionDataList elements; defaulting to empty means
     * getTransactionDataList on a new instance returns an empty list, not null.
     */
    @Setter(AccessLevel.PRIVATE)
    @ElementList(inline = true, required = false, entry = "transactionDataList")
    private List<TransactionData> transactionDataList = new ArrayList<>();
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private PrintOutput printOutput;
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Element(required = false)
    private GetDataResponse getDataResponse;
    @Setter(AccessLevel.PRIVATE)
    @Getter(AccessLevel.PRIVATE)
    @Element(required = false)
    private byte[] xmlResponse;

    public final Status getGlobalStatus() {
        return globalStatus;
    }

    public final List<TransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    public final PrintOutput getPrintOutput() {
        return printOutput;
    }
}
