/*
 * Transaction outcome with the raw status string, extended result codes and two ticket texts.
 * Unlike LoginResponse, getGlobalStatus returns the string as stored rather than an enum.
 */
package com.sylavex.mpos.model;

import java.util.List;

public class TransactionResponse {

	private static String successStatus = "Success";

	private String globalStatus;

	private List<Integer> extendedResultList;

	private String customerTicket;

	private String handWrittenTicket;

	public TransactionResponse(String globalStatus, List<Integer> extendedResultList, String customerTicket, String handWrittenTicket) {
		super();
		this.globalStatus = globalStatus;
		this.extendedResultList = extendedResultList;
		this.customerTicket = customerTicket;
		this.handWrittenTicket = handWrittenTicket;
	}

	public String getCustomerTicket() {
		return customerTicket;
	}

	/**
	 * Same first-entry rule as LoginResponse: a null or empty list gives null, and [2] gives
	 * SYS_ACCEPTED.
	 */
	public ExtendedResult getExtendedResultCode() {
		if ((extendedResultList != null) && (!extendedResultList.isEmpty())) {
			return ExtendedResult.fromCode(extendedResultList.get(0));
		} else {
			return null;
		}
	}

	public List<Integer> getExtendedResultList() {
		return extendedResultList;
	}

	public String getGlobalStatus() {
		return globalStatus;
	}

	public String getHandWrittenTicket() {
		return handWrittenTicket;
	}

	/**
	 * equalsIgnoreCase accepts "SUCCESS" or "success" as well as "Success", and a null status
	 * gives false.
	 */
	public boolean isSuccessful() {
		return (successStatus.equalsIgnoreCase(globalStatus));
	}

	public void setCustomerTicket(String customerTicket) {
		this.customerTicket = customerTicket;
	}

	public void setExtendedResultList(List<Integer> extendedResultList) {
		this.extendedResultList = extendedResultList;
	}

	public void setGlobalStatus(String globalStatus) {
		this.globalStatus = globalStatus;
	}

	public void setHandWrittenTicket(String handWrittenTicket) {
		this.handWrittenTicket = handWrittenTicket;
	}

}
