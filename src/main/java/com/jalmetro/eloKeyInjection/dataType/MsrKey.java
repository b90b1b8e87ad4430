package com.jalmetro.eloKeyInjection.dataType;

import java.io.Serializable;

/**
 * MsrKey is a class used to store the values of an MSR key.
 * */
public class MsrKey implements Serializable {

	/**
	 * Fixed so that serialized keys still read back after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are Strings, so the whole object serializes.
	 */
	private String keyDescription;
	private String keyId;
	private String keyKSI;
	private String keyName;
	private String keySlotNamePrefix;

	/**
	 * 
	 * <h1>MsrKey(Constructor)</h1>
	 * <p>
	 * The constructor function of MsrKey.
	 * </p>
	 * 
	 * @param keyDescription
	 * @param keyId
	 * @param keyKSI
	 * @param keyName
	 * @param keySlotNamePrefix
	 */
	public MsrKey(String keyDescription, String keyId, String keyKSI,
			String keyName, String keySlotNamePrefix) {
		super();
		this.keyDescription = keyDescription;
		this.keyId = keyId;
		this.keyKSI = keyKSI;
		this.keyName = keyName;
		this.keySlotNamePrefix = keySlotNamePrefix;
	}

	public String getKeyDescription() {
		return keyDescription;
	}

	public void setKeyDescription(String keyDescription) {
		this.keyDescription = keyDescription;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyKSI() {
		return keyKSI;
	}

	public void setKeyKSI(String keyKSI) {
		this.keyKSI = keyKSI;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeySlotNamePrefix() {
		return keySlotNamePrefix;
	}

	public void setKeySlotNamePrefix(String keySlotNamePrefix) {
		this.keySlotNamePrefix = keySlotNamePrefix;
	}

}
