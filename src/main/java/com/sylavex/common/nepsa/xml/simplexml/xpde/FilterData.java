/*
 * Wraps a list of filter values, each written as a filterValue child element directly inside this
 * element with no wrapper.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class FilterData {

    /**
     * Starts empty rather than null.
     */
    @ElementList(required = false, inline = true, entry = "filterValue")
    private List<FilterValue> filterValueList = new ArrayList<FilterValue>();


    //Getters / Setters
    private List<FilterValue> getFilterValueList() {
        return filterValueList;
    }

    private void setFilterValueList(List<FilterValue> filterValueList) {
        this.filterValueList = filterValueList;
    }
}
