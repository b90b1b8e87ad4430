/*
 * Login outcome holding the raw status string, extended result codes, a token and currencies. The
 * status and the first result code are converted to enums only when asked for.
 */
package com.sylavex.mpos.model;

import java.util.List;

public class LoginResponse {

	private String globalStatus;

	private List<Integer> extendedResultList;

	private String token;
	
	private List<Currency> currencyList;

	public LoginResponse(String globalStatus, List<Integer> extendedResultList, String token, List<Currency> currencyList) {
		super();
		this.globalStatus = globalStatus;
		this.extendedResultList = extendedResultList;
		this.token = token;
		this.currencyList = currencyList;
	}

	public List<Currency> getCurrencyList() {
		return currencyList;
	}

	/**
	 * Only the first code counts: [23, 5] gives AuthorizationRefused. A null or empty list, a null
	 * first entry or an unknown code gives null.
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

	public GlobalStatus getGlobalStatus() {
		return GlobalStatus.fromString(globalStatus);
	}

	public String getToken() {
		return token;
	}

	/**
	 * Goes through GlobalStatus.fromString, so only the exact label "Success" counts; "SUCCESS"
	 * returns false here.
	 */
	public boolean isSuccessful() {
		return getGlobalStatus() == GlobalStatus.SUCCESS;
	}

	public void setCurrencyList(List<Currency> currencyList) {
		this.currencyList = currencyList;
	}

	public void setExtendedResultList(List<Integer> extendedResultList) {
		this.extendedResultList = extendedResultList;
	}

	public void setGlobalStatus(String globalStatus) {
		this.globalStatus = globalStatus;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
}
