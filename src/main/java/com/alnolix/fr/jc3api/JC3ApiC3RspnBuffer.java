/*
 * Holds a raw response array, an APDU and two ticket strings without parsing; setBuffer stores any
 * array as given, with no length check, and setting a ticket changes no flag.
 */
package com.alnolix.fr.jc3api;

public class JC3ApiC3RspnBuffer {
	
	protected byte[] buffer_;
	
	protected byte[] apdu_;
	
	protected String customerTicket_;
	
	protected String merchantTicket_;
	
	public JC3ApiC3RspnBuffer(){
		//-- Do nothing
	}

	public JC3ApiC3RspnBuffer(byte[] buffer){
		setBuffer(buffer);
	}

	public byte[] getBuffer() {
		return buffer_;
	}

	public void setBuffer(byte[] buffer) {
		buffer_ = buffer;
	}

	public byte[] getApdu() {
		return apdu_;
	}

	public void setApdu(byte[] apdu) {
		apdu_ = apdu;
	}

	public String getCustomerTicket() {
		return customerTicket_;
	}

	public void setCustomerTicket(String customerTicket_) {
		this.customerTicket_ = customerTicket_;
	}

	public String getMerchantTicket() {
		return merchantTicket_;
	}

	public void setMerchantTicket(String merchantTicket_) {
		this.merchantTicket_ = merchantTicket_;
	}
	

}
