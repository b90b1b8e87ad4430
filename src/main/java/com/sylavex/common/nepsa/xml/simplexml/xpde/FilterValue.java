/*
 * Pairs a list of row fields with one filter condition from FilterCriteriaEnumeration, mapped to a
 * Simple XML element.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Field elements are written before the condition element.
 */
@Order(elements = {"field", "condition"})
public class FilterValue {

    @ElementList(required = false, inline = true, entry = "field")
    private List<RowField> fieldList = new ArrayList<RowField>();

    // Required: reading a filterValue with no condition element fails.
    @Element(required = true)
    private FilterCriteriaEnumeration condition;


    //Getters / Setters
    private List<RowField> getFieldList() {
        return fieldList;
    }

    private void setFieldList(List<RowField> fieldList) {
        this.fieldList = fieldList;
    }

    private FilterCriteriaEnumeration getCondition() {
        return condition;
    }

    private void setCondition(FilterCriteriaEnumeration condition) {
        this.condition = condition;
    }
}
