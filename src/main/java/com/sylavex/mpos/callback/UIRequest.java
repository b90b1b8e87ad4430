/*
 * Carries one UI prompt: the kind of action, the text, a MessageCode and, for richer prompts, a
 * timeout, an authentication flag and a list of labels. The three-argument constructor leaves
 * timeoutMs at 0, authenticationNeeded false and labelList null.
 */
package com.sylavex.mpos.callback;

import com.sylavex.mpos.model.MessageCode;

public class UIRequest {

	private ActionType actionType;

	private String message;
	
	private boolean authenticationNeeded; 

	private String[] labelList;

	/**
	 * Left at 0 by the three-argument constructor; nothing in this class checks its range.
	 */
	private long timeoutMs;
	
	private MessageCode code;

	public UIRequest(ActionType actionType, String message, MessageCode code) {
		super();
		this.actionType = actionType;
		this.message = message;
		this.code = code;
	}
	
	public UIRequest(ActionType actionType, String message, long timeoutMs,
			boolean authenticationNeeded, String[] labelList, MessageCode code) {
		super();
		this.actionType = actionType;
		this.message = message;
		this.timeoutMs = timeoutMs;
		this.authenticationNeeded = authenticationNeeded;
		this.labelList = labelList;
		this.code = code;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public MessageCode getCode() {
		return code;
	}

	public String[] getLabelList() {
		return labelList;
	}

	public String getMessage() {
		return message;
	}

	public long getTimeoutMs() {
		return timeoutMs;
	}
	
	public boolean isAuthenticationNeeded() {
		return authenticationNeeded;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}
	
	public void setAuthenticationNeeded(boolean authenticationNeeded) {
		this.authenticationNeeded = authenticationNeeded;
	}

	public void setCode(MessageCode code) {
		this.code = code;
	}

	/**
	 * Keeps the caller's array itself, so later changes to that array show through getLabelList.
	 */
	public void setLabelList(String[] labelList) {
		this.labelList = labelList;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}
	
}
