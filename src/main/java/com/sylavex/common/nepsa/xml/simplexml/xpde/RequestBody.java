/*
 * Models a request body for Simple XML as an optional inline list of transactions followed by four
 * optional child elements. Only the transaction list has public accessors; the other elements use
 * private Lombok ones.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Simple XML writes child elements in this sequence, so each entry must match a field name here.
 */
@Order(elements = {"transactionDataList", "printInput", "adminData", "getDataRequest", "setDataRequest"})
public class RequestBody {
    // Inline list: items appear as sibling transactionDataList elements with no wrapper element.
    // It starts empty, so callers of a new instance can add to it without a null check.
    @ElementList(inline = true, required = false, entry = "transactionDataList")
    private List<TransactionData> transactionDataList = new ArrayList<>();
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private PrintInput printInput;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private AdminData adminData;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private GetDataRequest getDataRequest;
    @Getter(AccessLevel.PRIVATE)
    @Setter(AccessLevel.PRIVATE)
    @Element(required = false)
    private SetDataRequest setDataRequest;

    public final List<TransactionData> getTransactionDataList() {
        return transactionDataList;
    }

    public final void setTransactionDataList(List<TransactionData> transactionDataList) {
        this.transactionDataList = transactionDataList;
    }
}
