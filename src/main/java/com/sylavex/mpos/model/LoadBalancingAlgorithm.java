package com.sylavex.mpos.model;

public enum LoadBalancingAlgorithm {

	/**
	 * The algorithm will always go to the first Nepsa in the list, unless it is
	 * not available
	 */
	FIRST_ALIVE(1),

	/**
	 * The algorithm will always go to the last Nepsa in the list, unless it is
	 * not available
	 */
	LAST_ALIVE(2),

	/**
	 * The round robin algorithm
	 */
	ROUND_ROBIN(3);

	private int value;

	private LoadBalancingAlgorithm(int value) {
		this.value = value;
	}
	
	/**
	 * Values start at 1, unlike ordinal(): FIRST_ALIVE has value 1 but ordinal 0.
	 */
	public final int getValue() {
		return value;
	}
}
