/*
 * Holds the attributes and optional filter of a data request that Simple XML maps to and from XML
 * through its annotated fields, with only the view name mandatory. All getters and setters are
 * private, so values get in and out only through Simple's field reflection.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class GetDataRequest {
   
    @Element(required = false)
    private FilterData filterData;

    /**
     * Boxed Integer, so a null value leaves the attribute out on write, and an absent attribute
     * reads back as null rather than zero.
     */
    @Attribute(required = false)
    private Integer maxRecords;

    @Attribute(required = false)
    private Integer startRecordNumber;

    @Attribute(required = true)
    private String viewName;

    @Attribute(required = false)
    private String idRow;

    private FilterData getFilterData() {
        return filterData;
    }

    private void setFilterData(FilterData filterData) {
        this.filterData = filterData;
    }

    private void setStartRecordNumber(Integer startRecordNumber) {
        this.startRecordNumber = startRecordNumber;
    }

    private void setViewName(String viewName) {
        this.viewName = viewName;
    }

    private String getViewName() {
        return viewName;
    }

    private void setMaxRecords(Integer maxRecords) {
        this.maxRecords = maxRecords;
    }

    private void setIdRow(String idRow) {
        this.idRow = idRow;
    }

    private String getIdRow() {
        return idRow;
    }

    private Integer getStartRecordNumber() {
        return startRecordNumber;
    }

    private Integer getMaxRecords() {
        return maxRecords;
    }

}
