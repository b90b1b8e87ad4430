/*
 * Keeps the state of one reader transaction session and fills it from a parsed server response.
 * applyResponse stores the raw response and reads the global status. It then decodes only the
 * first transaction data entry (its context, its AID, key and currency tables, its user token, its
 * TLV application tags and its EMV tags) into public fields that the getters return. A field
 * changes only when the new response carries its value, while currencies grows across calls. The
 * static findPosMateDevice stands apart from this state and looks up a paired Bluetooth reader by
 * name prefix.
 */
package com.sylavex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * the POSMate transaction context.
 * 
 */
public class SylavexTransactionContext
{
	//generic context to transaction processing 
	public String userName;
	public String terminalSerialNumber;
	public String merchantIdentifier;
	public String globalStatus;
	/**
	 * Replaced by a fresh list each time a response carries a global status; null until then.
	 */
	public List<Integer> extendedResults;
	/**
	 * Entries of the form name:code:exponent joined by semicolons. For example, EUR with code 978
	 * and exponent 2, then USD with 840 and 2, give EUR:978:2;USD:840:2.
	 */
	public String currencies;
	
	//specific context to authorization processing
	public BigDecimal amount;
	public String cardLabel;
	public String aidName;
	public String keyName;
	public byte[] aidBytes;
	public byte[] keyBytes;
	/**
	 * sequence, aidIndex and keyIndex use -1 for "not yet decoded", but only after the
	 * three-argument constructor has run.
	 */
	public int sequence;
	public int aidIndex;
	public int keyIndex;
	public byte[] cardBytes;
	//user token taken from the response
	public String userToken;
	private int reserved;
	//software version
	public String version;
	//authorization approval flag
	public boolean approved;
	//online authorization request
	public boolean online;
	//EMV result code
	public int resultCode;
	//retrieved Parameters files
	public HeaderParameterFile emvIccAidFile;
	public HeaderParameterFile emvIccKeyFile;
	public HeaderParameterFile currencyFile;
	//raw response
	public XPDEResponse response;

	/**
	 * Stores username, posnum and sw as userName, terminalSerialNumber and version, and sets the
	 * -1 markers. currencies starts empty rather than null so applyResponse can append to it.
	 */
	public SylavexTransactionContext(String username, String posnum, String sw)
	{
		//defaults
		amount = null;
		aidIndex = -1;
		keyIndex = -1;
		sequence = -1;
		currencies = "";
		resultCode = -1;
		approved = false;
		online = false;
		
		userName = username;
		terminalSerialNumber = posnum;
		version = sw;
	}

	/**
	 * Leaves every field at the Java defaults, so the indices read 0 rather than -1 and currencies
	 * is null rather than empty.
	 */
	public SylavexTransactionContext()
	{
	}

	/**
	 * Returns the first bonded device whose name starts with one of five hyphenated prefixes, or
	 * null when no adapter is available, no device is bonded or none matches. Which match comes
	 * first depends on the iteration order of the set the adapter returns. LOGGER may be null;
	 * messages are logged only when its level is ALL, because isLoggable(Level.ALL) is true only
	 * then.
	 */
	public static BluetoothDevice findPosMateDevice(Logger LOGGER, String btDeviceName)
	{
		BluetoothDevice posmate = null;
		BluetoothAdapter bta = null;
		try
		{
			bta = BluetoothAdapter.getDefaultAdapter();
		}
		catch(Exception ex)
		{
			if(LOGGER != null && LOGGER.isLoggable(Level.ALL))
				LOGGER.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
			ex.printStackTrace();
			//retry after preparing a looper on this thread
			Looper.prepare(); 
			try{
				bta = BluetoothAdapter.getDefaultAdapter();
			}
			catch(Exception ex2){
				if(LOGGER != null && LOGGER.isLoggable(Level.ALL))
					LOGGER.severe("An exception occurred when trying to retrieve the Bluetooth adapter.");
				ex2.printStackTrace();
			}
		}
		
		if (bta != null)
		{
			Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();

			if(LOGGER != null && LOGGER.isLoggable(Level.ALL))
				LOGGER.info("Searching for PosMate device...");

			if (pairedDevices.size() > 0)
			{
				for (BluetoothDevice device : pairedDevices)
				{
					if(LOGGER != null && LOGGER.isLoggable(Level.ALL))
						LOGGER.info("Checking device : " + device.getName() +  " @ " + device.getAddress());

					// we check this way because we don't know which POSMate device it is (SPm20... PosMate... etc...)
					if (device.getName().startsWith("PosMate-")
					|| device.getName().startsWith("SPm2-")
					|| device.getName().startsWith("SPm20-")
					|| device.getName().startsWith("dilizi-")
					|| device.getName().startsWith("Lecteur-"))
					{
						if(LOGGER != null && LOGGER.isLoggable(Level.ALL))
						{
							LOGGER.info("PosMate Smart B device found !");
							LOGGER.info("Device describeContent = " + device.describeContents());
							LOGGER.info("Bluetooth class = " + device.getBluetoothClass().toString());
							LOGGER.info("Bluetooth major device class = " + device.getBluetoothClass().getMajorDeviceClass());
						}
						posmate = device;
						// Stops at the first match, so later matching devices are never returned.
						break;
					}
				}
			}
		}
		
		return posmate;
	}

	/**
	 * Used only inside applyResponse, as is setUserToken.
	 */
	private void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}
	
	private void setUserToken(String token)
	{
		this.userToken = token;
	}
	
	private XPDEResponse getResponse()
	{
		return response;
	}

	public final String getUserToken()
	{
		return userToken;
	}
	
	public final void setEmvIccAidFile(HeaderParameterFile emvIccAidFile)
	{
		this.emvIccAidFile = emvIccAidFile;
	}

	/**
	 * A null response still replaces the stored one but changes no other field. Decoding errors in
	 * the parameter files, application tags or EMV tags are printed and swallowed, each block in
	 * its own try. Fields set before a failure keep their new values, while later fields in that
	 * block keep their old ones.
	 */
	public final void applyResponse(XPDEResponse response)
	{
		this.response = response;

		if (response != null)
		{
			ResponseBody body = this.response.getResponseBody();

			if (body != null)
			{
				if (body.getGlobalStatus() != null)
				{
					this.globalStatus = body.getGlobalStatus().getResult();
					List<String> extended = body.getGlobalStatus().getExtendedResultList();
					// Integer.parseInt throws NumberFormatException on a non-numeric entry. This
					// loop is outside every try block, so that exception leaves the method with
					// globalStatus already updated and the list only partly filled.
					this.extendedResults = new ArrayList<Integer>();
					for(String result : extended)
					{
						this.extendedResults.add(Integer.parseInt(result));
					}
				}

				List<TransactionData> transactionDataList = body.getTransactionDataList();

				if (transactionDataList != null && !transactionDataList
						.isEmpty())
				{
					// Only the first entry is decoded; any further TransactionData entries are
					// ignored.
					TransactionData transactionData = transactionDataList.get(0);

					if (transactionData != null)
					{
						Context context = transactionData.getContext();

						if (context != null)
							this.setAmount(context.getPosNumber());

						List<ParameterFile> parameterFileList = transactionData.getParameterFileList();

						if (parameterFileList != null && !parameterFileList.isEmpty())
						{
							// One try surrounds the whole loop, so an exception in one parameter
							// file skips every file after it.
							try
							{
								for (ParameterFile pf : parameterFileList)
								{
									HeaderParameterFile hpf = pf.getHeaderParameterFile();

									if (hpf != null)
									{
										String tableName = hpf.getTableName();
										if (tableName != null)
										{
											if (tableName.contentEquals("EMV_ICC_AID_PosMate"))
											{
												this.emvIccAidFile = hpf;		
												List<String> appTagsList = pf.getAppTagsList();
												if(appTagsList != null && !appTagsList.isEmpty())
												{
													// Although the table may hold several entries, only
													// the first one, index 0, is decoded.
													int nbApp = appTagsList.size();
													
													TlvCodec tlvCodec = new TlvCodec(appTagsList.get(0));

													//Tag 0xDFE375 - AID value
													Packet packet = tlvCodec.getPacket(14672757);
													if(packet != null)
													{
														aidBytes = packet.data;
													}

													//Tag 0xDFE376 - AID name
													packet = tlvCodec.getPacket(14672758);
													if(packet != null)
													{
														// new String(byte[]) decodes with the platform
														// default charset.
														aidName = new String(packet.data);
													}

													//Tag 0xDFE27A - AID index
													packet = tlvCodec.getPacket(14672506);
													if(packet != null)
													{
											        	aidIndex = TlvCodec.decodeUnsignedInt(packet.data);
													}
												}
											}
											else if (tableName.contentEquals("EMV_ICC_Key_PosMate"))
											{
												this.emvIccKeyFile = hpf;
												List<String> appTagsList = pf.getAppTagsList();
												if(appTagsList != null && !appTagsList.isEmpty())
												{
													int nbKeys = appTagsList.size();
													
													// The key table is read with the same three tag
													// numbers as the AID table, but into the key fields.
													TlvCodec tlvCodec = new TlvCodec(appTagsList.get(0));

													//Tag 0xDFE375 - key value
													Packet packet = tlvCodec.getPacket(14672757);
													if(packet != null)
													{
														keyBytes = packet.data;
													}

													//Tag 0xDFE376 - key name
													packet = tlvCodec.getPacket(14672758);
													if(packet != null)
													{
														keyName = new String(packet.data);
													}

													//Tag 0xDFE27A - key index
													packet = tlvCodec.getPacket(14672506);
													if(packet != null)
													{
											        	keyIndex = TlvCodec.decodeUnsignedInt(packet.data);
													}
												}
											}
											else if (tableName.contentEquals("Currency"))
											{
												this.currencyFile = hpf;

												List<String> appTagsList = pf.getAppTagsList();
												if(appTagsList != null && !appTagsList.isEmpty())
												{
													// A currency is added only when all three tags are
													// present; an entry missing any of them is skipped
													// without a trace.
													for(String currency : appTagsList)
													{													
														TlvCodec tlvCodec = new TlvCodec(currency);
														
														//Tag 0xDFE34B - currency name
														Packet packet = tlvCodec.getPacket(14672715);
														if(packet != null)
														{			
															String currencyName = new String(packet.data);
															
															//Tag 0xDFE24A - currency code
															packet = tlvCodec.getPacket(14672458);
															if(packet != null)
															{
													        	int currencyCode = TlvCodec.decodeUnsignedInt(packet.data);
																	
																//Tag 0xDFE229 - currency exponent
																packet = tlvCodec.getPacket(14672425);
																if(packet != null)
																{
														        	int currencyExponent = TlvCodec.decodeUnsignedInt(packet.data);
														        	// The separator goes only before the second and
														        	// later entries. currencies is never cleared here,
														        	// so a second call appends the same list again.
														        	if(!this.currencies.isEmpty())
														            	this.currencies += ";";
														            this.currencies += currencyName;
														            this.currencies += ":";
														            this.currencies += currencyCode;
														            this.currencies += ":";
														            this.currencies += currencyExponent;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						User user = transactionData.getUser();

						// A missing user keeps the token from an earlier response.
						if (user != null)
							this.setUserToken(user.getToken());

						String appTags = transactionData.getAppTags();
						if(appTags != null && !appTags.isEmpty())
						{
							try
							{						
								TlvCodec tlvCodec = new TlvCodec(appTags);

								//Tag 0xFFE358 - nested TLV list
								Packet packet = tlvCodec.getPacket(16769880);
								if(packet != null)
								{								        	
						        	TlvCodec tlvList = new TlvCodec(packet.data);
						        	
						        	//Tag 0xFFE353 - nested TLV list
						        	packet = tlvList.getPacket(16769875);
						        	if(packet != null)
						        	{
						        		tlvList = new TlvCodec(packet.data);
						        		
										//Tag 0xDFE27A - sequence number
						        		packet = tlvList.getPacket(14672506);
										if(packet != null)
										{
								        	sequence = TlvCodec.decodeUnsignedInt(packet.data);
										}
								      
										//Tag 0xDFE375 - card data
										packet = tlvList.getPacket(14672757);
										if(packet != null)
										{
								        	cardBytes = packet.data;
										}
								        
										//Tag 0xDFE376 - card label
										packet = tlvList.getPacket(14672758);
										if(packet != null)
										{
											cardLabel = new String(packet.data);
										}
						        	}
								}

								//Tag 0xDFE18103 - Authorization result
						        packet = tlvCodec.getPacket(-538869501);
								if(packet != null)
								{
						        	approved = TlvCodec.bytesToBoolean(packet.data);
								}

								//Tag 0xDFE18105 - Online flag
								packet = tlvCodec.getPacket(-538869499);
								if(packet != null)
								{
						        	online = TlvCodec.bytesToBoolean(packet.data);
								}

							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}

						String emvTags = transactionData.getEmvTags();
						if(emvTags != null && !emvTags.isEmpty())
						{
							try
							{						
								TlvCodec tlvCodec = new TlvCodec(emvTags);
								
								// Every packet is scanned, so if 0x9F1A appears more than once,
								// the last occurrence sets resultCode.
								for (Iterator<Packet> iterator = tlvCodec.iterator(); iterator.hasNext();)
								{
									Packet packet = iterator.next();
						        	// The tag is matched against packet.type. 40730 is 0x9F1A:
						        	// 0x9F × 256 + 0x1A = 40704 + 26.
						        	switch(packet.type)
						        	{
						            	//Tag 0x9F1A - Result code
						            	case 40730: resultCode = TlvCodec.decodeUnsignedInt(packet.data);
						            		break;
						        	}
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}

			// The merchant identifier comes from the message header and is read even when the body
			// is null.
			MessageHeader messageHeader = this.response.getMessageHeader();

			if (messageHeader != null)
				this.merchantIdentifier = messageHeader.getMerchantIdentifier();
		}
	}
	
	public final void setCurrencies(String currencies)
	{
		this.currencies = currencies;
	}

	public final String getGlobalStatus()
	{
		return globalStatus;
	}

	public final void setCurrencyFile(HeaderParameterFile currencyFile)
	{
		this.currencyFile = currencyFile;
	}

	public final List<Integer> getExtendedResults()
	{
		return extendedResults;
	}

	public final void setEmvIccKeyFile(HeaderParameterFile emvIccKeyFile)
	{
		this.emvIccKeyFile = emvIccKeyFile;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final String getTerminalSerialNumber()
	{
		return terminalSerialNumber;
	}

	public final String getMerchantIdentifier()
	{
		return merchantIdentifier;
	}

	public final HeaderParameterFile getEmvIccAidFile()
	{
		return emvIccAidFile;
	}

	public final HeaderParameterFile getEmvIccKeyFile()
	{
		return emvIccKeyFile;
	}

	public final HeaderParameterFile getCurrencyFile()
	{
		return currencyFile;
	}

	/**
	 * Returns the stored array itself, so a caller that changes it changes this context too.
	 */
	public final byte[] getAidBytes()
	{
		return aidBytes;
	}

	public final byte[] getKeyBytes()
	{
		return keyBytes;
	}

	public final String getCurrencies()
	{
		return currencies;
	}

	/**
	 * Builds a multi-line log text. The user token is reported only as null or not null, never its
	 * value, and each extended result gets its own line.
	 */
	public final String describeContext()
	{
		StringBuilder description = new StringBuilder();

		description.append("\n");
		description.append("Application context: ");
		description.append("\n");

		description.append("userName: " + this.userName + "\n");

		if (this.userToken != null)
			description.append("userToken: is not null\n");
		else
			description
					.append("userToken: is null\n");

		description.append("terminalSerialNumber: "
				+ this.terminalSerialNumber + "\n");

		description.append("merchantIdentifier: "
				+ this.merchantIdentifier + "\n");

		description.append("globalStatus: " + this.globalStatus + "\n");
		
		if (this.extendedResults != null)
		{
			Iterator<Integer> i = this.extendedResults.iterator();
			while (i.hasNext())
			{
				description.append("extendedResult : " + i.next() + "\n");
			}
		}	

		if (this.emvIccAidFile != null)
		{
			description.append("emvIccAidParameterFile.TableName "
					+ this.emvIccAidFile.getTableName() + "\n");
			description.append("emvIccAidParameterFile.CreationTimestamp "
					+ this.emvIccAidFile.getCreationTimestamp() + "\n");
			description.append("emvIccAidParameterFile.Checksum "
					+ this.emvIccAidFile.getChecksum() + "\n");
		}

		if (this.emvIccKeyFile != null)
		{
			description.append("emvIccKeyParameterFile.TableName "
					+ this.emvIccKeyFile.getTableName() + "\n");
			description.append("emvIccKeyParameterFile.CreationTimestamp "
					+ this.emvIccKeyFile.getCreationTimestamp() + "\n");
			description.append("emvIccKeyParameterFile.Checksum "
					+ this.emvIccKeyFile.getChecksum() + "\n");
		}

		if (this.currencyFile != null)
		{
			description.append("currencyParameterFile.TableName "
					+ this.currencyFile.getTableName() + "\n");
			description.append("currencyParameterFile.CreationTimestamp "
					+ this.currencyFile.getCreationTimestamp() + "\n");
			description.append("currencyParameterFile.Checksum "
					+ this.currencyFile.getChecksum() + "\n");
		}

		return description.toString();
	}

	public final BigDecimal getAmount()
	{
		return amount;
	}

	public final String getAidName()
	{
		return aidName;
	}

	public final String getKeyName()
	{
		return keyName;
	}

	public final String getCardLabel()
	{
		return cardLabel;
	}

	/**
	 * Stays -1 until a response supplies the sequence tag, when the three-argument constructor was
	 * used.
	 */
	public final int getSequence()
	{
		return sequence;
	}
	
	public final int getAidIndex()
	{
		return aidIndex;
	}

	public final int getKeyIndex()
	{
		return keyIndex;
	}

	public final byte[] getCardBytes()
	{
		return cardBytes;
	}

	public final String getVersion()
	{
		return version;
	}

	public final boolean isApproved()
	{
		return approved;
	}
	
	public final boolean isOnline()
	{
		return online;
	}

	/**
	 * Stays -1 until a 0x9F1A EMV tag is decoded.
	 */
	public final int getResultCode()
	{
		return resultCode;
	}
}
