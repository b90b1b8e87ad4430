package com.sylavex.mpos.model;

import com.sylavex.Callback2;

public class TransactionRequest implements Callback2 {

	private TransactionType type;

	/**
	 * No range check: zero or negative amounts are stored as given.
	 */
	private long amount;
	
	private Currency currency;
	
	private boolean forceCall = false;
	
	private String merchantTransactionId;
	
	/**
	 * If the currency is null, we consider the currency as being euro.
	 * @param type
	 * @param amount
	 * @param currency (Optional) If null, the currency will be EUR
	 * @param forceCall (Optional) Specifies whether it is a forced call.
	 * @param merchantTransactionId (Optional) if the Merchant wants the transaction to be singular. 
	 */
	public TransactionRequest(TransactionType type, long amount, Currency currency, boolean forceCall, String merchantTransactionId) {
		super();
		this.type = type;
		this.amount = amount;
		if (currency != null) {
			this.currency = currency;
		} else {
			// A fresh Currency per request, so changing it does not affect other requests.
			this.currency = new Currency("EUR", 2, 978);
		}
		this.forceCall = forceCall;
		this.merchantTransactionId = merchantTransactionId;
	}

	public long getAmount() {
		return amount;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getMerchantTransactionId() {
		return merchantTransactionId;
	}

	public TransactionType getType() {
		return type;
	}

	public final boolean isForceCall() {
		return forceCall;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	/**
	 * No EUR default here: setCurrency(null) leaves the currency null.
	 */
	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setForceCall(boolean forceCall) {
		this.forceCall = forceCall;
	}

	public void setMerchantTransactionId(String merchantTransactionId) {
		this.merchantTransactionId = merchantTransactionId;
	}

	public void setType(TransactionType type) {
		this.type = type;
	}

}
