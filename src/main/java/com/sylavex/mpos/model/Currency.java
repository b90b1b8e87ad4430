/*
 * Holds a currency's ISO 4217 alphabetic and numeric codes together with a fraction count; all
 * three fields can be changed after construction.
 */
package com.sylavex.mpos.model;

public class Currency {

	/**
	 * As denoted in ISO 4217
	 */
	private String alphaCode;
	
	/**
	 * TransactionRequest's euro default passes 2 here, alongside EUR and 978.
	 */
	private int fraction;

	/**
	 * As denoted in ISO 4217
	 */
	private int numericalCode;
	
	public Currency(String alphaCode, int fraction, int numericalCode) {
		super();
		this.alphaCode = alphaCode;
		this.fraction = fraction;
		this.numericalCode = numericalCode;
	}
	
	public String getAlphaCode() {
		return alphaCode;
	}

	public int getFraction() {
		return fraction;
	}

	public int getNumericalCode() {
		return numericalCode;
	}

	public void setAlphaCode(String alphaCode) {
		this.alphaCode = alphaCode;
	}

	public void setFraction(int fraction) {
		this.fraction = fraction;
	}

	public void setNumericalCode(int numericalCode) {
		this.numericalCode = numericalCode;
	}
	
}
