package com.sylavex.mpos.model;

import com.sylavex.Callback2;

/**
 * Holds credentials in plain String fields. The getters return them, and the URL array, as stored.
 */
public class LoginRequest implements Callback2 {

	private String username;
	
	private String password;
	
	private String token;
	
	private String supplierName;
	
	/**
	 * The URLs of the NepWeb instances to call 
	 */
	private String[] nepwebUrlList;
	
	/**
	 * The load balancing algorithm to use to communicate with Nepwebs 
	 */
	private LoadBalancingAlgorithm loadBalancingAlgorithm;
	
	/**
	 * Use this constructor to specify only one NepWeb
	 * @param username The username to use for login
	 * @param password The password to use for login
	 * @param transactionToken The token to identify the transaction when the Login call ends
	 * @param nepwebHost The host part of the NepWeb instance URL
	 * @param nepwebRoot The path appended to the host to build the NepWeb URL
	 * @param supplierName The supplier used for the initial deployment. 
	 */
	public LoginRequest(String username, String password, String transactionToken,
			String nepwebHost, String nepwebRoot, String supplierName) {
	
		this.username = username;
		this.password = password;
		this.token = transactionToken;
		// A single-entry list, with the algorithm fixed to FIRST_ALIVE.
		this.nepwebUrlList = new String[1];
		// Host and root are joined with no separator added: "hostA" and "/root" give "hostA/root",
		// and a null host gives "null/root".
		this.nepwebUrlList[0] = nepwebHost + nepwebRoot;
		this.loadBalancingAlgorithm = LoadBalancingAlgorithm.FIRST_ALIVE;
		this.supplierName = supplierName;
	}
	
	/**
	 * You can use this constructor in order to use load balancing over
	 * several NepWeb instances.
	 *   
	 * @param username The username to use for login
	 * @param password The password to use for login
	 * @param transactionToken The token to identify the transaction when the Login call ends
	 * @param nepwebUrlList The list of the NepWeb instances URLs
	 * @param loadBalancingAlgorithm The load balancing algorithm to use. 
	 * @param supplierName The supplier used for the initial deployment. 
	 */
	public LoginRequest(String username, String password, String transactionToken,
			String[] nepwebUrlList, LoadBalancingAlgorithm loadBalancingAlgorithm, String supplierName) {
	
		// The array and algorithm are stored as given, with no null or empty check and no copy, so
		// later changes to the caller's array show here.
		this.username = username;
		this.password = password;
		this.token = transactionToken;
		this.nepwebUrlList = nepwebUrlList;
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
		this.supplierName = supplierName;
	}

	public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
		return loadBalancingAlgorithm;
	}

	public String[] getNepwebUrlList() {
		return nepwebUrlList;
	}

	public String getPassword() {
		return password;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public String getToken() {
		return token;
	}

	public String getUsername() {
		return username;
	}

	public void setLoadBalancingAlgorithm(
			LoadBalancingAlgorithm loadBalancingAlgorithm) {
		this.loadBalancingAlgorithm = loadBalancingAlgorithm;
	}

	public void setNepwebUrlList(String[] nepwebUrlList) {
		this.nepwebUrlList = nepwebUrlList;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
