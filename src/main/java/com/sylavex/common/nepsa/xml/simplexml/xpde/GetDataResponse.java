/*
 * Models a data reply that Simple reads from or writes to XML. It pairs a required header element
 * and body element with optional paging attributes such as the record count and a more-records
 * flag. Every accessor is private, so values move in and out only by Simple setting the annotated
 * fields directly.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class GetDataResponse {

    @Attribute(required = false)    
    private Integer startRecordNumber;
   
    /**
     * Body and header are required elements: reading fails if either element is missing, and
     * Simple rejects a null value here on write.
     */
    @Element(required = true)
    private GetDataBody body;
    
    @Element(required = true)
    private GetDataHeader header;    
    
    @Attribute(required = false)
    private String idRow;
    
    @Attribute(required = false)
    private Integer nbRecords;

    @Attribute(required = false)
    private String viewName;
    
    /**
     * Boxed Boolean, so a missing attribute reads as null, which is distinct from an explicit
     * false.
     */
    @Attribute(required = false)    
    private Boolean moreRecord;

    private GetDataHeader getHeader() {
        return header;
    }

    private void setBody(GetDataBody body) {
        this.body = body;
    }

    private void setHeader(GetDataHeader header) {
        this.header = header;
    }

    private void setMoreRecord(Boolean moreRecord) {
        this.moreRecord = moreRecord;
    }

    private void setNbRecords(Integer nbRecords) {
        this.nbRecords = nbRecords;
    }

    private void setViewName(String viewName) {
        this.viewName = viewName;
    }

    private GetDataBody getBody() {
        return body;
    }

    private void setStartRecordNumber(Integer startRecordNumber) {
        this.startRecordNumber = startRecordNumber;
    }

    private void setIdRow(String idRow) {
        this.idRow = idRow;
    }

    private String getViewName() {
        return viewName;
    }

    private String getIdRow() {
        return idRow;
    }

    private Integer getNbRecords() {
        return nbRecords;
    }

    private Integer getStartRecordNumber() {
        return startRecordNumber;
    }

    private Boolean getMoreRecord() {
        return moreRecord;
    }
}
