/*
 * Maps a fixed-size response record onto named fixed-width text fields. Each getter and setter
 * reads or writes its own offset and width in one byte array through getField and setField. The
 * array is either created full of spaces or supplied by the caller and checked against
 * getC3RspnSize. The two tickets and the APDU are held outside the array, and setting either
 * ticket also writes "1" into the ticket-available byte at offset 38. getStrError combines the
 * numeric error and response codes into a readable message.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;

import java.util.Arrays;

/**
 * JC3ApiC3Rspn wraps the c3Response.
 */
public class JC3ApiC3Rspn implements JC3ApiConstants {
	/**
	 * Backing record shared by every field accessor; the fields sit back to back from offset 0 up
	 * to the FFU field, which ends at byte 511.
	 */
	protected byte[] buffer_;
	
	/**
	 * Held only by reference and never written into buffer_.
	 */
	protected byte[] apdu_;
	
	protected String customerTicket_;
	
	protected String merchantTicket_;
	
	public JC3ApiC3Rspn(){
		//-- Initialization of the c3Response with spaces.
		buffer_ = new byte[getC3RspnSize()];
		// Filling with 0x20 makes unset fields read as spaces rather than NUL characters, so a
		// fresh instance's numeric codes fail to parse and give -1.
		Arrays.fill(buffer_, (byte) 0x20);
	}

	public JC3ApiC3Rspn(byte[] buf) throws IllegalArgumentException {
		// The supplied array must be exactly getC3RspnSize() bytes long; a null array fails on
		// buffer.length with a NullPointerException.
		setBuffer(buf);
	}
	
	protected int getC3RspnSize(){
		// The 512 bytes match the field layout: FFU starts at 439 and is 73 bytes long, ending
		// exactly at the array's end.
		return 512;
	}

	protected byte[] getBuffer() {
		return buffer_;
	}

	protected void setBuffer(byte[] buffer) throws IllegalArgumentException {
		if(buffer.length != getC3RspnSize()){
			throw new IllegalArgumentException("Bad C3 Response length "+buffer.length);
		}
		
		// The field is set to whatever JC3ApiUtils.nonAscii2Space returns, not to the caller's
		// array as passed.
		buffer_ = JC3ApiUtils.nonAscii2Space(buffer);
	}
	
	protected String getField(int offset, int len) {
		// Decodes with the platform default charset; offset plus len must lie inside buffer_, or
		// the String constructor throws IndexOutOfBoundsException.
		String value = new String(buffer_, offset,len);
		return (value);
	}
	
	protected void setField(String val, int offset, int len) {
		// Shorter values overwrite only their own length and leave the rest of the field
		// unchanged; for example, setcCurrencyCode("EU") writes offsets 12-13 and keeps byte 14.
		if(val.length() < len){
			len = val.length();
		}

		// Clips the copy at the array's end; a longer value is cut to the field width, so "EURO"
		// becomes "EUR" at offsets 12-14.
		if(len > (buffer_.length - offset)){
			len = (buffer_.length - offset);
		}

		System.arraycopy(val.getBytes(), 0, buffer_, offset, len);
	}
	
	
	public static byte[] toBuffer(JC3ApiC3Rspn c3Rspn){
		// Returns the live backing array, so writes to the result change this response.
		return c3Rspn.getBuffer();
	}
	
	public String getCustomerTicket() {
		return customerTicket_;
	}

	public void setCustomerTicket(String data) {
		// Marks a ticket as present even when data is null.
		setcTicketAvailable(true);
		customerTicket_ = data;
	}
	
	public String getMerchantTicket() {
		return merchantTicket_;
	}

	public void setMerchantTicket(String data) {
		setcTicketAvailable(true);
		merchantTicket_ = data;
	}
	
	
	
	
	public String getcAmount() {
		return getField(0, 12);
	}

	public void setcAmount(String data) {
		setField(data, 0, 12);
	}
	
	public String getcCurrencyCode() {
		return getField(12, 3);
	}

	public void setcCurrencyCode(String data) {
		setField(data, 12, 3);
	}
	
	public String getcAmount2() {
		return getField(15, 12);
	}

	public void setcAmount2(String data) {
		setField(data, 15, 12);
	}
	
	public String getcCurrencyCode2() {
		return getField(27, 3);
	}

	public void setcCurrencyCode2(String data) {
		setField(data, 27, 3);
	}
	
	public String getcResponseCodeStr() {
		return getField(30, 4);
	}
	
	public int getcResponseCodeInt() {
		// Yields -1 when the four bytes are not an integer, as with the all-space default;
		// getStrError treats error code -1 as "System error".
		int response = -1;
		try{
			response = Integer.parseInt(getcResponseCodeStr());
		}catch (NumberFormatException e){
			//-- Do nothing
		}
		
		return response;
	}

	public void setcResponseCodeStr(String data) {
		setField(data, 30, 4);
	}
	
	public String getcC3ErrorStr() {
		return getField(34, 4);
	}
	
	public int getcC3ErrorInt() {
		int code = -1;
		try{
			code = Integer.parseInt(getcC3ErrorStr());
		}catch (NumberFormatException e){
			//-- Do nothing
		}
		
		return code;
	}

	public void setcC3ErrorStr(String data) {
		setField(data, 34, 4);
	}
	
	public String getStrError(){
		// Example: error field "0311" and response field "0004" parse to 311 and 4, giving "C3
		// error [0311/0004] : Payment refused".
		String myReturn = "C3 error [" + getcC3ErrorStr() + "/" + getcResponseCodeStr() + "]";
		String msg = null;

		int cCode = getcC3ErrorInt();
		if(cCode == 0){
			msg = "success";
		}
		else{
			// Codes with no matching case leave msg null, so only the bracketed codes are
			// returned.
			switch(cCode){
			case(-1):{msg = "System error";break;	}
			case(100):{msg = "Terminal timeout";break;	}
			case(101):{msg = "Cannot open serial port";break;	}
			case(102):{msg = "Terminal read error";break;	}
			case(103):{msg = "Terminal prototol error";break;	}
			case(110):{msg = "Card unreadable";break;	}
			case(112):{msg = "Cheque paper jam";break;	}
			case(113):{msg = "Card mute";break;	}
			case(121):{msg = "No cheque reader";break;	}
			case(122):{msg = "Cheque read error";break;	}
			case(128):{msg = "Unknown or invalid command";break;	}
			case(190):{msg = "Terminal swap detected";break;	}
			case(199):{msg = "Parameter unknown / not authorized";break;	}
			case(201):{msg = "AXIS communication error";break;	}
			case(310):{
				// Under error 310, a non-numeric response (-1) and response 17 share the same
				// message; any other response adds no text.
				switch(getcResponseCodeInt()){
				case(-1):
				case(17):{msg = "Aborted by POS or terminal";break;	}
				}
				break;
			}
			case(311):{
				switch(getcResponseCodeInt()){
				case(4):{msg = "Payment refused";break;	}
				case(14):{msg = "Operation impossible";break;	}
				case(16):{msg = "TPV number unknown";break;	}
				case(18):{msg = "Application not initialized";break;	}
				case(21):{msg = "Transaction memory full";break;	}
				case(23):{msg = "Cheque session already used";break;	}
				case(24):{msg = "Currency not supported";break;	}
				case(33):{msg = "Card expired";break;	}
				case(70):{msg = "Host communication error";break;	}
				case(2006):{msg = "Amount too low";break;	}
				case(2008):{msg = "Amount too high";break;	}
				case(2010):{msg = "Card present in reader";break;	}
				}
				break;
			}
			}
		}
		
		if(msg != null){
			myReturn += " : "+msg;
		}
		
		return myReturn;
	}
	
	public String getcTicketAvailable() {
		return getField(38, 1);
	}

	public boolean isTicketAvailable() {
		// Only the exact character "1" counts; "0", a space or anything else means no ticket.
		return getcTicketAvailable().equals("1");
	}

	public void setcTicketAvailable(String data) {
		setField(data, 38, 1);
	}

	public void setcTicketAvailable(boolean data) {
		setcTicketAvailable(data?"1":"0");
	}
	
	public String getcPan() {
		String value = getField(39, 19);
		
		// Removes the '?' padding added by setcPan; a 13-digit PAN stored as 13 digits plus six
		// '?' is returned as the text before the first '?'.
		if(value.startsWith("?")){
			//-- Remove Magic token 
			value = value.substring(value.lastIndexOf("?") + 1);
		}
		else if(value.endsWith("?")){
			//-- Remove Magic token 
			value = value.substring(0, value.indexOf("?"));
		}
		
		return value;
	}

	public void setcPan(String data) {
		//-- If data smaller than 19 car, then fill by '?' on right
		ByteBuffer buff = new ByteBuffer(); 
		buff.append(data);
		
		// Pads with '?' until there are 19 characters; setField then cuts a longer PAN to 19.
		while(buff.getLength() < 19){
			buff.append('?');
		}
		
		setField(new String(buff.getArray()), 39, 19);
	}
	
	public String getcNumAuto() {
		return getField(58, 9);
	}

	public void setcNumAuto(String data) {
		setField(data, 58, 9);
	}
	
	public String getcSignatureDemande() {
		return getField(67, 1);
	}

	public void setcSignatureDemande(String data) {
		setField(data, 67, 1);
	}
	
	public String getcTermNum() {
		return getField(68, 8);
	}

	public void setcTermNum(String data) {
		setField(data, 68, 8);
	}
	
	public String getcTypeMedia() {
		return getField(76, 1);
	}

	public void setcTypeMedia(String data) {
		setField(data, 76, 1);
	}
	
	public String getcIso2() {
		return getField(77, 38);
	}
	public String getcIso2TrimRight() {
		// Trims the right side of the 38-byte field at offset 77.
		return JC3ApiUtils.trimRight(getcIso2());
	}
	
	public String getcC3Version() {
		// The C3 version text is read from the same bytes as the ISO2 field, so both accessors see
		// the same data.
		return getcIso2TrimRight();
	}

	public void setcIso2(String data) {
		setField(data, 77, 38);
	}
	
	public String getcCmc7() {
		return getField(115, 35);
	}

	public void setcCmc7(String data) {
		setField(data, 115, 35);
	}
	
	public String getcCardType() {
		return getField(150, 1);
	}

	public void setcCardType(String data) {
		setField(data, 150, 1);
	}
	
	public String getcSSCarte() {
		return getField(151, 1);
	}

	public void setcSSCarte(String data) {
		setField(data, 151, 1);
	}
	
	public String getcTimeLoc() {
		return getField(152, 6);
	}

	public void setcTimeLoc(String data) {
		setField(data, 152, 6);
	}
	
	public String getcDateFinValidite() {
		return getField(158, 4);
	}

	public void setcDateFinValidite(String data) {
		setField(data, 158, 4);
	}
	
	public String getcCodeService() {
		return getField(162, 3);
	}

	public void setcCodeService(String data) {
		setField(data, 162, 3);
	}
	
	public String getcTypeForcage() {
		return getField(165, 1);
	}

	public void setcTypeForcage(String data) {
		setField(data, 165, 1);
	}
	
	public String getcTenderIdent() {
		return getField(166, 2);
	}

	public void setcTenderIdent(String data) {
		setField(data, 166, 2);
	}
	
	public String getcCertificatVA() {
		return getField(168, 13);
	}

	public void setcCertificatVA(String data) {
		setField(data, 168, 13);
	}
	
	public String getcDateTrns() {
		return getField(181, 6);
	}

	public void setcDateTrns(String data) {
		setField(data, 181, 6);
	}

	public String getcHeureTrns() {
		return getField(187, 6);
	}

	public void setcHeureTrns(String data) {
		setField(data, 187, 6);
	}
	
	public String getcPisteK() {
		return getField(193, 1);
	}

	public void setcPisteK(String data) {
		setField(data, 193, 1);
	}
	
	public String getcDepassPuce() {
		return getField(194, 1);
	}

	public void setcDepassPuce(String data) {
		setField(data, 194, 1);
	}
	
	public String getcIncidentCam() {
		return getField(195, 3);
	}

	public void setcIncidentCam(String data) {
		setField(data, 195, 3);
	}
	
	public String getcCondSaisie() {
		return getField(198, 3);
	}

	public void setcCondSaisie(String data) {
		setField(data, 198, 3);
	}
	
	public String getcOptionChoisie() {
		return getField(201, 8);
	}

	public void setcOptionChoisie(String data) {
		setField(data, 201, 8);
	}
	
	public String getcOptionLibelle() {
		return getField(209, 16);
	}

	public void setcOptionLibelle(String data) {
		setField(data, 209, 16);
	}
	
	public String getcNumContexte() {
		return getField(225, 8);
	}

	public void setcNumContexte(String data) {
		setField(data, 225, 8);
	}
	
	public String getcCodeRejet() {
		return getField(233, 36);
	}

	public void setcCodeRejet(String data) {
		setField(data, 233, 36);
	}
	
	public String getcCAIEmetteur() {
		return getField(269, 28);
	}

	public void setcCAIEmetteur(String data) {
		setField(data, 269, 28);
	}
	
	public String getcCAIAuto() {
		return getField(297, 52);
	}

	public void setcCAIAuto(String data) {
		setField(data, 297, 52);
	}
	
	public String getcTrnsNum() {
		return getField(349, 4);
	}

	public void setcTrnsNum(String data) {
		setField(data, 349, 4);
	}

	public String getcNumFile() {
		return getField(353, 2);
	}

	public void setcNumFile(String data) {
		setField(data, 353, 2);
	}
	
	public String getcUserData1() {
		return getField(355, 32);
	}

	public void setcUserData1(String data) {
		setField(data, 355, 32);
	}

	public String getcUserData2() {
		return getField(387, 32);
	}

	public void setcUserData2(String data) {
		setField(data, 387, 32);
	}
	
	public String getcNumDossier() {
		return getField(419, 12);
	}

	public void setcNumDossier(String data) {
		setField(data, 419, 12);
	}

	public String getcTypeFacture() {
		return getField(431, 1);
	}

	public void setcTypeFacture(String data) {
		setField(data, 431, 1);
	}
	
	public String getcAxis() {
		return getField(432, 1);
	}

	public void setcAxis(String data) {
		setField(data, 432, 1);
	}
	
	public String getcNumFileV5() {
		return getField(433, 6);
	}

	public void setcNumFileV5(String data) {
		setField(data, 433, 6);
	}
	
	public String getFFU() {
		return getField(439, 73);
	}

	public void setFFU(String data) {
		setField(data, 439, 73);
	}

	public byte[] getApdu() {
		// The same array reference passed to setApdu is returned.
		return apdu_;
	}

	public void setApdu(byte[] apdu) {
		apdu_ = apdu;
	}
	
	/**
	 * Parses the user data 2 field into the offline status.
	 */
	public int[] offlineStatus(){
		// offlineStatus and peripheralsStatus parse the same 32-byte user data 2 field at offset
		// 387 in different ways, so the caller must choose the one that matches the request that
		// produced the response.
		return JC3ApiUtils.parseSendOfflineTransactionsResponse(getcUserData2());
	}
	
	/**
	 * Parses the user data 2 field into the peripherals status.
	 */
	public int[] peripheralsStatus(){
		return JC3ApiUtils.parsePeripheralsStatusResponseInt(getcUserData2());
	}
}
