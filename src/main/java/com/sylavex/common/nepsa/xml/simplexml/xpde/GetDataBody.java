/*
 * Holds a list of rows, each read and written as a row child element with no wrapper.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class GetDataBody {

    @ElementList(required = false, inline = true, entry = "row")
    private List<Row> rowList = new ArrayList<Row>();

    /**
     * Empty constructor, leaving rowList as its initial empty list.
     */
    public GetDataBody() {
    }

    //Getters / Setters
    private List<Row> getRowList() {
        return rowList;
    }

    private void setRowList(List<Row> rowList) {
        this.rowList = rowList;
    }
}
