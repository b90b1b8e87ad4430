/*
 * Maps one transaction element for the Simple XML framework: six optional string attributes,
 * several optional nested elements and two inline lists, all bound through field annotations.
 * Every mapping here is marked required=false, so an absent attribute or element leaves its field
 * unset on read, and a null field is left out on write. Callers reach the context, customer, user,
 * transaction identifiers, amount, tags and parameter files through public final accessors. The
 * remaining fields have only private accessors.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

/**
 * Child elements are written in this sequence, starting with context and status and ending with
 * the inline parameterFileList entries.
 */
@Order(elements={"context", "status", "customer", "user", "transactionIdentifierData", "referenceTransactionIdentifierData", "transactionAmount", "breakdownAmountList", "threeDSecure", "additionalTLVBuffer", "parameterFileList"})
@Root
public class TransactionData {

    @Attribute(required = false)
    private String shiftNumber;

    @Attribute(required = false)
    private String sessionNumber;

    @Attribute(required = false)
    private String uploadTimeStamp;

    @Attribute(required = false)
    private String differedFlag;

    @Attribute(required = false)
    private String appTags;

    @Attribute(required = false)
    private String emvTags;

    // inline=true writes each ParameterFile as its own parameterFileList element directly under
    // this one, with no wrapping list element. The field starts as an empty list, so a newly built
    // object has a non-null list to add to.
    @ElementList(entry = "parameterFileList", inline = true, required = false)
    private List<ParameterFile> parameterFileList = new ArrayList<ParameterFile>();

    @Element(required = false)
    private Context context;

    @Element(required = false)
    private Customer customer;

    @Element(required = false)
    private TransactionIdentifierData transactionIdentifierData;

    // Same type as transactionIdentifierData, but written under its own element name, so the two
    // identifier sets stay apart in the XML.
    @Element(required = false)
    private TransactionIdentifierData referenceTransactionIdentifierData;

    @Element(required = false)
    private RetrievalReferenceData retrievalReferenceData;

    // Inline like parameterFileList: each BreakdownAmounts becomes a sibling breakdownAmountList
    // element. The empty starting list avoids null on a new object.
    @ElementList(entry = "breakdownAmountList", inline = true, required = false)
    private List<BreakdownAmounts> breakdownAmountList = new ArrayList<BreakdownAmounts>();

    @Element(required = false)
    private User user;

    @Element(required = false)
    private ThreeDSecure threeDSecure;

    @Element(required = false)
    private AmountData transactionAmount;

    @Element(required = false)
    private AdditionalBufferType additionalTLVBuffer;

    @Element(required = false)
    private Status status;

    // With these accessors private, shiftNumber and sessionNumber have no public way in or out;
    // the XML mapping works on the annotated fields directly.
    @SuppressWarnings("unused")
	private String getShiftNumber() {
        return shiftNumber;
    }

    @SuppressWarnings("unused")
	private void setShiftNumber(String shiftNumber) {
        this.shiftNumber = shiftNumber;
    }

    @SuppressWarnings("unused")
	private String getSessionNumber() {
        return sessionNumber;
    }

    @SuppressWarnings("unused")
	private void setSessionNumber(String sessionNumber) {
        this.sessionNumber = sessionNumber;
    }

    public final Context getContext() {
        return context;
    }

    public final void setTransactionAmount(AmountData transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public final void setContext(Context context) {
        this.context = context;
    }

    public final void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public final void setTransactionIdentifierData(TransactionIdentifierData p) {
        this.transactionIdentifierData = p;
    }

    public final void setUser(User user) {
        this.user = user;
    }

    // Stored as given and written out as the appTags attribute when non-null; this class does not
    // inspect the content.
    public final void setAppTags(String appTags) {
        this.appTags = appTags;
    }

    // Replaces the list instance outright. Passing null drops the empty default, so
    // getParameterFileList can then return null.
    public final void setParameterFileList(List<ParameterFile> parameterFileList) {
        this.parameterFileList = parameterFileList;
    }

    public final Customer getCustomer() {
        return customer;
    }

    // Stored as given and written out as the emvTags attribute when non-null, like appTags.
    public final void setEmvTags(String emvTags) {
        this.emvTags = emvTags;
    }

    public final User getUser() {
        return user;
    }

    public final TransactionIdentifierData getTransactionIdentifierData() {
        return transactionIdentifierData;
    }

    public final AmountData getTransactionAmount() {
        return transactionAmount;
    }

    // Returns the field itself rather than a copy, so entries a caller adds go out when the object
    // is written.
    public final List<ParameterFile> getParameterFileList() {
        return parameterFileList;
    }

    public final String getAppTags() {
        return appTags;
    }

    public final String getEmvTags() {
        return emvTags;
    }

    // status has no public accessor, so outside code cannot read it through this class after
    // parsing.
    @SuppressWarnings("unused")
	private Status getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
	private void setStatus(Status status) {
        this.status = status;
    }

    @SuppressWarnings("unused")
	private void setAdditionalTLVBuffer(AdditionalBufferType additionalTLVBuffer) {
        this.additionalTLVBuffer = additionalTLVBuffer;
    }

    @SuppressWarnings("unused")
	private AdditionalBufferType getAdditionalTLVBuffer() {
        return additionalTLVBuffer;
    }

    @SuppressWarnings("unused")
	private void setDifferedFlag(String differedFlag) {
        this.differedFlag = differedFlag;
    }

    @SuppressWarnings("unused")
	private String getDifferedFlag() {
        return differedFlag;
    }

    @SuppressWarnings("unused")
	private void setUploadTimeStamp(String uploadTimeStamp) {
        this.uploadTimeStamp = uploadTimeStamp;
    }

    @SuppressWarnings("unused")
	private String getUploadTimeStamp() {
        return uploadTimeStamp;
    }

    @SuppressWarnings("unused")
	private void setThreeDSecure(ThreeDSecure threeDSecure) {
        this.threeDSecure = threeDSecure;
    }

    @SuppressWarnings("unused")
	private ThreeDSecure getThreeDSecure() {
        return threeDSecure;
    }

    @SuppressWarnings("unused")
	private void setBreakdownAmountList(List<BreakdownAmounts> breakdownAmountList) {
        this.breakdownAmountList = breakdownAmountList;
    }

    @SuppressWarnings("unused")
	private List<BreakdownAmounts> getBreakdownAmountList() {
        return breakdownAmountList;
    }

    @SuppressWarnings("unused")
	private void setReferenceTransactionIdentifierData(TransactionIdentifierData referenceTransactionIdentifierData) {
        this.referenceTransactionIdentifierData = referenceTransactionIdentifierData;
    }

    @SuppressWarnings("unused")
	private TransactionIdentifierData getReferenceTransactionIdentifierData() {
        return referenceTransactionIdentifierData;
    }

    @SuppressWarnings("unused")
	private void setRetrievalReferenceData(RetrievalReferenceData retrievalReferenceData) {
        this.retrievalReferenceData = retrievalReferenceData;
    }

    @SuppressWarnings("unused")
	private RetrievalReferenceData getRetrievalReferenceData() {
        return retrievalReferenceData;
    }

}
