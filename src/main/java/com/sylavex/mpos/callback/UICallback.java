/*
 * Contract the caller implements to receive UI prompts and the results of login, transaction and
 * terminal-information calls.
 */
package com.sylavex.mpos.callback;

import com.sylavex.mpos.model.LoginResponse;
import com.sylavex.mpos.model.TerminalInformation;
import com.sylavex.mpos.model.TransactionResponse;

public interface UICallback {

	/**
	 * The returned String is the implementation's reply to the given request.
	 */
	public String postUIRequest(UIRequest request);

	public void loginEnded(LoginResponse loginResponse);

	public void transactionEnded(TransactionResponse transactionResponse);
	
	public void getTerminalInformationEnded(TerminalInformation terminalInformation);
}
