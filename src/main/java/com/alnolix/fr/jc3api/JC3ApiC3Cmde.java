package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * This class encapsulates a C3 CMDE byte buffer, which can be used in the C3 CMDE frames.
 * 
 */
public class JC3ApiC3Cmde implements JC3ApiConstants {

	
	/** Buffer that can be used as the Apdu information */
	protected byte[] apdu_;

	/** Buffer that can be used as the ticket information */
	protected byte[] ticket_;

	/** Byte buffer of the C3 command */
	protected byte[] buffer_;


	/**
	 * Constructor.
	 */
	public JC3ApiC3Cmde() throws IllegalArgumentException {
		// getCommandsFromFile is overridable, so in JC3ApiC3CmdeExt this buffer is 1024 bytes, not
		// 384. Filling it with spaces makes every unset field read as blanks, which
		// JC3ApiC3CmdeExt tests for with trim().
		buffer_ = new byte[getC3CmdeSize()];
		
		// Fill C3 command using blancks to start with
		Arrays.fill(buffer_, (byte)' ');
	}
	
	
	/**
	 * Constructor.
	 * @param buffer byte array
	 */
	public JC3ApiC3Cmde(byte[] buffer) throws IllegalArgumentException {
		// The array is kept as given, not copied, and must be exactly getC3CmdeSize() bytes long.
		setBuffer(buffer);
	}

	/**
	 * Constructor.
	 * @param tpvNumber numer of the terminal to associate with this c3 command
	 */
	public JC3ApiC3Cmde(String tpvNumber) throws IllegalArgumentException {
		this();
		// The terminal number must be exactly 8 digits to fill the field at offset 36. A null
		// string throws NullPointerException here.
		if (tpvNumber.length() != 8) {
			throw new IllegalArgumentException("Bad tpv number `"+tpvNumber+"', expecting length 8");
		}
		if (!JC3ApiUtils.isN(tpvNumber)) {
			throw new IllegalArgumentException("Bad tpv number `"+tpvNumber+"', not numeric");
		}
		setcTermNum(tpvNumber);
	}


	/**
	 * Retrieves C3 commands from a c3cmde file.
	 */ 
	public static List<JC3ApiC3Cmde> getCommandsFromFile(String fileName, boolean extended) throws IOException {

		// Open file and check that it exists
		File filePtr = new File(fileName); 
		if (filePtr.exists() == false) {
			throw new IOException("c3cmde `"+fileName+"' file not found");
		}

		// Calculate the number of C3 commands in the file
		int C3CmdeSize = extended ? 1024 : 384;
		long fileSize = filePtr.length();
		// The file must hold a whole, non-zero number of records. With 384-byte records a 768-byte
		// file yields two commands and a 1000-byte file is rejected. A size problem throws
		// IllegalArgumentException, not IOException.
		if ((fileSize == 0) || ((fileSize % C3CmdeSize) != 0)) {
			throw new IllegalArgumentException("c3cmde file `"+fileName+"' does not contain an exact number of C3 commands (expected C3 command size = "+C3CmdeSize+" bytes)");
		}

		// Read all C3 commands in this file
		List<JC3ApiC3Cmde> list = new LinkedList<JC3ApiC3Cmde>();
		FileInputStream cmdFile = null;
		try {

			// Prepare to read file
			cmdFile = new FileInputStream(filePtr);
			byte[] buffer = new byte[C3CmdeSize];
			int numC3Cmde = (int)(fileSize / C3CmdeSize);

			// Read all C3 commands
			for (int i = 0; i < numC3Cmde; i++) {

				// Fill buffer with the content of the C3 command
				int byt;
				for(int j = 0; j < C3CmdeSize; j++) {
					byt = cmdFile.read();
					// The length was checked beforehand, so -1 here means the file became shorter
					// while being read.
					if (byt == -1) {
						
						// EOF
						throw new IOException("Unexpected EOF while reading file");
					}
					buffer[j] = (byte)(byt & 0xff);
				}
				
				// Create a new JC3ApiC3Cmde object with the byte array and return it
				JC3ApiC3Cmde cmd;
				if (!extended) {
					cmd = new JC3ApiC3Cmde(buffer);
				} else {
					// With extended set, every element is a JC3ApiC3CmdeExt;
					// getCommandsExtFromFile relies on this for its cast.
					cmd = new JC3ApiC3CmdeExt(buffer);
				}
				
				list.add(cmd);
			}
		} finally {
			
			// Close file  
			if (cmdFile != null) {
				// The file is closed on every path, including the EOF and constructor exceptions
				// above.
				cmdFile.close();
			}
		}
		return list;
	}

	/**
	 * Retrieves C3 commands from a c3cmde file.
	 */ 
	public static List<JC3ApiC3Cmde> getCommandsFromFile(String fileName) throws IOException {
		return getCommandsFromFile(fileName, false);
	}

	
	/**
	 * Returns the size of this C3 command.
	 * @return size of this C3 command, in bytes
	 */ 
	protected int getC3CmdeSize() {
		return 384;
	}
	
	/**
	 * Returns the byte buffer of this C3 command.
	 * @return the byte buffer of this C3 command
	 */ 
	protected byte[] getBuffer() {
		return buffer_;
	}

	/**
	 * Sets the byte buffer of this C3 command
	 * @param buffer new byte array
	 */
	protected void setBuffer(byte[] buffer) throws IllegalArgumentException {
		if (buffer.length != getC3CmdeSize()) {
			throw new IllegalArgumentException("Bad C3 Command length "+buffer.length);
		}
		buffer_ = buffer;
	}


	/**
	 * Returns the specified field in the c3 command as a string.
	 * @param offset starting offset of the field, in bytes
	 * @param size   size of the field, in bytes
	 * @return the specified field in the c3 command as a string
	 */
	protected String getField(int offset, int size) {
		// Bytes are decoded with the platform default charset, the same one setField encodes with.
		return new String(buffer_, offset, size);
	}


	/**
	 * Sets the specified field in the c3 buffer.
	 * @param value  value to write to the buffer
	 * @param offset starting offset of the field, in bytes
	 * @param size   maximum size of the field, in bytes
	 */
	protected void setField(String value, int offset, int size) {
		
		// Adapt field size if needed
		int localSize = size;
		// A value shorter than the field leaves the remaining bytes unchanged (blanks after the
		// default constructor). A longer value is cut to the field width, keeping its start.
		if (value.length() < size) {
			localSize = value.length();
		}
		
		// Don't write outside buffer
		if (localSize > buffer_.length - offset) {
			// Writes near the end are also clipped to the buffer length.
			localSize = buffer_.length - offset;
		}

		// Copy bytes (value is copied from its start)
		System.arraycopy(value.getBytes(), 0, buffer_, offset, localSize);
	}

	
		
	/**
	 * Returns the byte array of the specified C3 Command.
	 * @return the byte array of the specified C3 Command
	 */ 
	public static byte[] toBuffer(JC3ApiC3Cmde c3cmde) {
		// Returns the internal array itself, so changes to it alter this command.
		return c3cmde.getBuffer();
	}
		
		
	/**
	 * The accessors below fix the record layout. Each setter writes at most the given width at the
	 * given offset, and each getter returns exactly that many bytes.
	 */
	public void setcAmount(String cAmount) {
		setField(cAmount, 0, 12);
	}
		
	public String getcAmount() {
		return getField(0, 12);
	}

		
	public void setcCurrency(String cCurrency) {		
		setField(cCurrency, 12, 3);
	}
		
	public String getcCurrency() {
		return getField(12, 3);
	}

		
	public void setcOperation(String cOperation) {		
		setField(cOperation, 30, 1);
	}
		
	public String getcOperation() {
		return getField(30, 1);
	}

		
	public void setcTenderType(String cTenderType) {		
		setField(cTenderType, 31, 2);
	}
		
	public String getcTenderType() {
		return getField(31, 2);
	}

		
	public void setcReaderType(String cReaderType) {		
		setField(cReaderType, 33, 2);
	}
		
	public String getcReaderType() {
		return getField(33, 2);
	}

		
	public void setcCustomerPresent(String cCustomerPresent) {		
		setField(cCustomerPresent, 35, 1);
	}
		
	public String getcCustomerPresent() {
		return getField(35, 1);
	}

		
	public void setcTermNum(String cTermNum) {		
		setField(cTermNum, 36, 8);
	}
		
	public String getcTermNum() {
		return getField(36, 8);
	}

		
	public void setcCashNum(String cashNum) {		
		setField(cashNum, 44, 8);
	}
		
	public String getcCashNum() {
		return getField(44, 8);
	}

		
	public void setcTrnsNum(String trnsNum) {		
		setField(trnsNum, 52, 4);
	}
		
	public String getcTrnsNum() {
		return getField(52, 4);
	}
	
	public void setcPan(String cPan) {		
		ByteBuffer buf = new ByteBuffer();
		// Left-pads with '?' to 19 characters, so "1234" is stored as fifteen '?' followed by
		// "1234". A longer value keeps only its first 19 characters.
		if (cPan.length() < 19) {
			for (int i = 0; i < (19 - cPan.length()); i++) {
				buf.append('?');
			}
		}
		buf.append(cPan);
		setField(new String(buf.getArray()), 56, 19);
	}

		
	public String getcPan() {
		return getField(56, 19);
	}

		
	public void setcCryptoVAD(String cCryptoVAD) {		
		setField(cCryptoVAD, 75, 3);
	}
		
	public String getcCryptoVAD() {
		return getField(75, 3);
	}
			
	public void setcDateInitValidite(String cDateInitValidite) {		
		setField(cDateInitValidite, 78, 4);
	}
		
	public String getcDateInitValidite() {
		return getField(78, 4);
	}

		
	public void setcDateFinValidite(String cDateFinValidite) {		
		setField(cDateFinValidite, 82, 4);
	}
		
	public String getcDateFinValidite() {
		return getField(82, 4);
	}

		
	public void setcIso2(String cIso2) {		
		setField(cIso2, 86, 40);
	}
		
	public String getcIso2() {
		return getField(86, 40);
	}

		
	public void setcAutoType(String cAutoType) {		
		setField(cAutoType, 126, 1);
	}
		
	public String getcAutoType() {
		return getField(126, 1);
	}

		
	public void setcNumContexte(String cNumContexte) {		
		setField(cNumContexte, 127, 8);
	}
		
	public String getcNumContexte() {
		return getField(127, 8);
	}

		
	public void setcNumAuto(String cNumAuto) {		
		setField(cNumAuto, 135, 9);
	}
		
	public String getcNumAuto() {
		return getField(135, 9);
	}

		
	public void setcCtrlCheque(String cCtrlCheque) {		
		setField(cCtrlCheque, 144, 1);
	}
		
	public String getcCtrlCheque() {
		return getField(144, 1);
	}

		
	public void setcIdentCheque(String cIdentCheque) {		
		setField(cIdentCheque, 145, 1);
	}
		
	public String getcIdentCheque() {
		return getField(145, 1);
	}

		
	public void setcCmc7(String cCmc7) {		
		setField(cCmc7, 146, 35);
	}
		
	public String getcCmc7() {
		return getField(146, 35);
	}

		
	public void setcUserData1(String cUserData1) {		
		setField(cUserData1, 181, 32);
	}
		
	public String getcUserData1() {
		return getField(181, 32);
	}

		
	public void setcUserData2(String cUserData2) {		
		setField(cUserData2, 213, 32);
	}
		
	public String getcUserData2() {
		return getField(213, 32);
	}

		
	public void setcOption(String cOption) {		
		setField(cOption, 245, 8);
	}
		
	public String getcOption() {
		return getField(245, 8);
	}

		
	public void setcTutorialMode(String cTutorialMode) {
		setField(cTutorialMode, 253, 1);
	}

	public String getcTutorialMode() {
		return getField(253, 1);
	}


	public void setcNumTicket(String cNumTicket) {		
		setField(cNumTicket, 254, 8);
	}
		
	public String getcNumTicket() {
		return getField(254, 8);
	}

		
	public void setcNumDossier(String cNumDossier) {		
		setField(cNumDossier, 262, 12);
	}
		
	public String getcNumDossier() {
		return getField(262, 12);
	}
	
		
	public void setcTypeFacture(String cTypeFacture) {		
		setField(cTypeFacture, 274, 1);
	}
		
	public String getcTypeFacture() {
		return getField(274, 1);
	}

		
	public void setFFU(String ffu) {
		setField(ffu, 275, 109);
	}
		
	public String getFFU() {
		return getField(275, 109);
	}


	// Sets the terminal IP address and port in the C3 FFU buffer
	public void setFFUTerminalIpAddress(String ipAddressGsm, String portGsm) {
		
		// FFU block: "^", total length, tag "B", value length, "ip:port"
		String ffuIpPortInfo = ipAddressGsm+":"+portGsm;
		setField("^", 282, 1);
		setField(String.format("%02d", ffuIpPortInfo.length()+3), 283, 2);
		setField("B", 285, 1);
		setField(String.format("%02d", ffuIpPortInfo.length()), 286, 2);
		setField(ffuIpPortInfo, 288, ffuIpPortInfo.length());
		int ffuIpPortInfoSize = ffuIpPortInfo.length()+288;
	}
		
	public void setApdu(byte[] apdu){
		// Stored by reference; the caller's array is not copied.
		this.apdu_=apdu;
	}

	public byte[] getApdu(){
		return this.apdu_;
	}

	public void setTicket(byte[] ticket){
		this.ticket_=ticket;
	}

	public byte[] getTicket(){
		return this.ticket_;
	}

	/**
	 * Returns true if 'c3cmde' is buffer opens a transparent mode transaction
	 * with open statement (O)
	 * 
	 * @param c3cmde A C3 buffer object
	 * @return status of the command using the transparent mode 
	 */
	public static boolean isTransparentModeOpen(JC3ApiC3Cmde c3cmde) {
		// The two-byte tender type never decodes to an empty string, so substring(0, 1) does not
		// throw. Only its first character selects open, exec or print.
		return (c3cmde.getcOperation().equals("S")) && (c3cmde.getcTenderType().substring(0, 1).equals("O"));
	}


	/**
	 * Returns true if 'c3cmde' is buffer opens a transparent mode transaction
	 * with execute function statement (P) 
	 * 
	 * @param c3cmde A C3 buffer object
	 * @return status of the command using the transparent mode 
	 */
	public static boolean isTransparentModeExec(JC3ApiC3Cmde c3cmde) {
		return (c3cmde.getcOperation().equals("S")) && (c3cmde.getcTenderType().substring(0, 1).equals("P"));
	}


	/**
	 * Returns true if 'c3cmde' is buffer opens a transparent mode transaction
	 * with printing instruction statement (U) 
	 * 
	 * @param c3cmde A C3 buffer object
	 * @return status of the command using the transparent mode 
	 */
	public static boolean isTransparentModePrint(JC3ApiC3Cmde c3cmde) {
		return (c3cmde.getcOperation().equals("S")) && (c3cmde.getcTenderType().substring(0, 1).equals("U"));
	}

	
	/**
	 * Returns true if 'c3cmde' is buffer that contains the 'download' command  
	 * 
	 * @param c3cmde A C3 buffer object
	 * @return status of the command, is it the one used for file download? 
	 */
	 public static boolean isDownloadOperation(JC3ApiC3Cmde c3cmde) {
		// A download needs operation "V" together with tender type "01", "02", "03" or "14".
		return (c3cmde.getcOperation().equals("V")
		&& (c3cmde.getcTenderType().equals("01") ||
		c3cmde.getcTenderType().equals("02")    || 
		c3cmde.getcTenderType().equals("03")  ||
		c3cmde.getcTenderType().equals("14")));
	}
	 	  
}
