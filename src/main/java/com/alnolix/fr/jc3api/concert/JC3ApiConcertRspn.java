/*
 * Holds a Concert response as a fixed-width byte record and maps it onto a C3 response. The layout
 * depends on the two values given at construction: cIND decides whether a 55-byte REP field
 * exists, and cMODE decides whether PRIV is 50 or 10 bytes. Every size, and every offset after
 * MODE, is computed from those two values. The field getters and setters read and write slices of
 * buffer_, which is allocated lazily and filled with spaces when no buffer is supplied. toC3Rspn
 * turns the STAT and MODE fields into C3 error, response and card-type codes.
 */
package com.alnolix.fr.jc3api.concert;

import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiC3RspnExt;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class JC3ApiConcertRspn implements JC3ApiConcertConstants {
	
	protected String cIND_;
	protected String cMODE_;
	protected byte[] buffer_;
	
	/**
	 * Without a buffer, the record is created on first access by getBuffer.
	 */
	public JC3ApiConcertRspn(String cIND, String cMODE) {
		this.cIND_ = cIND;
		this.cMODE_ = cMODE;
		this.buffer_ = null;
	}
		
	public JC3ApiConcertRspn(String cIND, String cMODE, byte[] buffer) 
			throws IllegalArgumentException {
		this.cIND_ = cIND;
		this.cMODE_ = cMODE;
		// cIND_ and cMODE_ must be set before this call, because setBuffer checks the length
		// against the size they imply.
		setBuffer(buffer);
	}
	
	/**
	 * Returns null when rspn is null. ext becomes the terminal number, and the extended flag picks
	 * JC3ApiC3RspnExt over the plain type.
	 */
	public static JC3ApiC3Rspn toC3Rspn(boolean c3ApiExtended, 
			JC3ApiConcertRspn rspn, String ext, Logger logger_) 
	{
		JC3ApiC3Rspn c3rspn = null;
		String cResponseCodeStr = null;
		String cC3ErrorStr = null;
		
		if (rspn != null) {
			if (!c3ApiExtended) {
				c3rspn = new JC3ApiC3Rspn();
			} else {
				c3rspn = new JC3ApiC3RspnExt();
			}
			c3rspn.setcTermNum(ext);
			// MNT must hold digits only, because Integer.parseInt throws on spaces or letters. For
			// example, "00001234" is left-padded to "000000001234".
			c3rspn.setcAmount(String.format("%012d", Integer.parseInt(rspn.getMNT())));
			c3rspn.setcCurrencyCode(rspn.getDEV());
			c3rspn.setcTicketAvailable(false);
			
			// REP is null when the response was built with a cIND other than "1", and then no card
			// reference is set.
			if (rspn.getREP() != null) {
				String pan = rspn.getREP().trim();
				// With MODE "C" the trimmed REP goes to the CMC7 field. Otherwise a value
				// containing '=' goes to the ISO2 field and anything else goes to the PAN.
				if (rspn.getMODE().equals("C")) {
					c3rspn.setcCmc7(pan);
				} else {
					if (pan.indexOf("=") != -1) {
						c3rspn.setcIso2(pan);
					} else {
						c3rspn.setcPan(pan);
					}
				}
			}

			c3rspn.setcPisteK(rspn.getSTAT());
			// STAT values "0", "1", "3" and "9" give error "0000" with no response code, and "3"
			// also sets the forcing type. Any unlisted STAT is logged and mapped the same way as
			// "4".
			if (rspn.getSTAT().equals("0") || rspn.getSTAT().equals("1")) {
				cC3ErrorStr = "0000";
			} else if (rspn.getSTAT().equals("2")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0002";
			} else if (rspn.getSTAT().equals("3")) {
				cC3ErrorStr = "0000";
				c3rspn.setcTypeForcage("1");
			} else if (rspn.getSTAT().equals("4")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0004";
			} else if (rspn.getSTAT().equals("5")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0004";
			} else if (rspn.getSTAT().equals("6")) {
				cC3ErrorStr = "0310";
				cResponseCodeStr = "0017";
			} else if (rspn.getSTAT().equals("7")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0004";
			} else if (rspn.getSTAT().equals("8")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0014";
			} else if (rspn.getSTAT().equals("9")) {
				cC3ErrorStr = "0000";
			} else if (rspn.getSTAT().equals("I")) {
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0014";
			} else {
				logger_.warn("Unknown STAT " + rspn.getSTAT());
				cC3ErrorStr = "0311";
				cResponseCodeStr = "0004";
			}
			c3rspn.setcC3ErrorStr(cC3ErrorStr);
			// The response code is set only for STAT values that produced one; otherwise it is not
			// touched.
			if (cResponseCodeStr != null) {
				c3rspn.setcResponseCodeStr(cResponseCodeStr);
			}
			
			c3rspn.setcSSCarte(rspn.getMODE());
			if (rspn.getMODE().equals("0")) {
				c3rspn.setcCardType("0");
			} else if (rspn.getMODE().equals("1")) {
				c3rspn.setcCardType("T");
			} else if (rspn.getMODE().equals("2")) {
				c3rspn.setcCardType("6");
			} else if (rspn.getMODE().equals("3")) {
				c3rspn.setcCardType("8");
			} else if (rspn.getMODE().equals("4")) {
				c3rspn.setcCardType("8");
			} else if (rspn.getMODE().equals("5")) {
				c3rspn.setcCardType("2");
			} else if (rspn.getMODE().equals("6")) {
				c3rspn.setcCardType("7");
			} else if (rspn.getMODE().equals("7")) {
				c3rspn.setcCardType("3");
			} else if (rspn.getMODE().equals("8")) {
				c3rspn.setcCardType("9");
			} else if (rspn.getMODE().equals("9")) {
				c3rspn.setcCardType("D");
			} else if (rspn.getMODE().equals("A")) {
				c3rspn.setcCardType("p");
			} else if (rspn.getMODE().equals("C")) {
				c3rspn.setcCardType("N"); // Cheque
			} else if (rspn.getMODE().equals("F")) {
				c3rspn.setcCardType("f");
			} else if (rspn.getMODE().equals("O")) {
                            c3rspn.setcCardType("S");
                        } else if (rspn.getMODE().equals("U")) {
                            c3rspn.setcCardType("m");
			} else {
				logger_.warn("Unknown MODE " + rspn.getMODE());
				c3rspn.setcCardType("0");
			}
		}
		
		return c3rspn;
	}
	
	/**
	 * Example: cIND "1" with cMODE "P" gives 2+1+8+1+55+3+50 = 120 bytes, while cIND "0" with
	 * cMODE "X" gives 2+1+8+1+0+3+10 = 25.
	 */
	public static int getConcertRspnSize(String cIND, String cMODE) {
		return   2 // ECR
			   + 1 // STAT
			   + 8 // MNT
			   + 1 // MODE
			   + getConcertRspnRepSize(cIND)
			   + 3 // DEV
			   + getConcertRspnPrivSize(cMODE);
	}

	protected static int getConcertRspnRepSize(String cIND) {
		return (cIND.equals("1") ? 55 : 0);
	}

	protected static int getConcertRspnPrivSize(String cMODE) {
		return  (cMODE.equals("P") ? 50 : 10);
	}
	
	
	public int getConcertRspnSize() {
		return getConcertRspnSize(cIND_, cMODE_);
	}
	
	protected int getConcertRspnRepSize() {
		return getConcertRspnRepSize(cIND_);
	}

	protected int getConcertRspnPrivSize() {
		return getConcertRspnPrivSize(cMODE_);
	}
	
	public byte[] getBuffer() {
		if (this.buffer_ == null) {
			// The fill with 0x20 makes unset fields read back as spaces.
			this.buffer_ = new byte[getConcertRspnSize()];
			Arrays.fill(this.buffer_, (byte) 0x20);
		}
		return this.buffer_;
	}
	
	protected void setBuffer(byte[] buffer) throws IllegalArgumentException {
		// A buffer of the wrong size is rejected before anything is stored.
		if (buffer.length != getConcertRspnSize()) {
			throw new IllegalArgumentException("Bad Concert Response length " + 
					buffer.length + " (expecting " + getConcertRspnSize() + ")");
		} else {
			buffer = JC3ApiUtils.nonAscii2Space(buffer);
			this.buffer_ = buffer;
		}
	}
	
	/**
	 * Decodes the slice with the platform default charset. An offset or length past the end throws
	 * IndexOutOfBoundsException.
	 */
	protected String getField(int offset, int length) {
		return new String(getBuffer(), offset, length);
	}
	
	protected void setField(String field, int offset, int length) {
		byte[] buffer = getBuffer();
		// The copy is clipped to the shorter of the field text and the space left in the buffer,
		// and bytes beyond a short value keep their old content. Example: setMNT("123") writes
		// offsets 3 to 5 and leaves 6 to 10 unchanged.
		if (field.length() < length) {
			length = field.length();
		}
		if (length > (buffer.length - offset) ) {
			length = (buffer.length -offset);
		}
		System.arraycopy(field.getBytes(), 0, buffer, offset, length);
	}
	
	public static byte[] toBuffer(JC3ApiConcertRspn rspn) {
		return rspn.getBuffer();
	}
	
	public String getECR() {
		return getField(0, 2);
	}
	
	public void setECR(String ecr) {
		setField(ecr, 0, 2);
	}
	
	public String getSTAT() {
		return getField(2, 1);
	}
	
	public void setSTAT(String stat) {
		setField(stat, 2, 1);
	}
	
	public String getMNT() {
		return getField(3, 8);
	}
	
	public void setMNT(String mnt) {
		setField(mnt, 3, 8);
	}
	
	public String getMODE() {
		return getField(11, 1);
	}
	
	public void setMODE(String mode) {
		setField(mode, 11, 1);
	}
	
	public String getREP() {
		return (getConcertRspnRepSize() > 0 ? 
				getField(12, getConcertRspnRepSize()) : null);
	}
	
	public void setREP(String rep) {
		if (getConcertRspnRepSize() > 0) {
			setField(rep, 12, getConcertRspnRepSize());
		}
	}
	
	public String getDEV() {
		// DEV and PRIV shift by the REP size: DEV starts at 67 with cIND "1" and at 12 otherwise.
		return getField(12 + getConcertRspnRepSize(), 3);
	}
	
	public void setDEV(String dev) {
		setField(dev, 12 + getConcertRspnRepSize(), 3);
	}
	
	public String getPRIV() {
		return getField(15 + getConcertRspnRepSize(), getConcertRspnPrivSize());
	}
	
	public void setPRIV(String priv) {
		setField(priv, 15 + getConcertRspnRepSize(), getConcertRspnPrivSize());
	}
}
