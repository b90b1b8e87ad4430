/*
 * Holds one serial line setup as plain integer codes: speed, data bits, parity, stop bits and flow
 * control. The constructor rejects any out-of-range value with a CommException whose connection
 * name is empty, so any instance that exists holds only listed values. Rs232Connection maps the
 * codes to driver constants, and the nested constant classes name the codes for callers.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

public class Rs232Parameters
{
	/**
	 * The validation below accepts each of these rates, including 230400.
	 */
	protected int speed_;		// 300, 600, 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400
	protected int dataBits_;	// 5, 6, 7, 8
	protected int parity_;		// 0=none, 1=even, 2=odd
	protected int stopBits_;	// 1, 2
	protected int flowControl_; // 0=none, 1=XON/XOFF, 2=RTS/CTS
	
	public Rs232Parameters(
		int speed,
		int dataBits,
		int parity,
		int stopBits,
		int flowControl)
		throws CommException
	{
		speed_ = speed;
		dataBits_ = dataBits;
		parity_ = parity;
		stopBits_ = stopBits;
		flowControl_ = flowControl;

		// Values are checked after assignment, through the getters, and each switch throws on the
		// first value outside its list.
		switch (getSpeed())
		{
		case 115200 : case 230400 : case 300 : 
		case 600:case 1200 : case 2400 : case 4800 : 
		case 9600 : case 19200 : case 38400 : 
		case 57600 :				
			break;		
		default :
		{
			InvalidValueException e = new InvalidValueException("RS232 baud rate", Integer.toString(getSpeed()));
			throw new CommException (e, "");
		}
		}
		switch (getDataBits())
		{
		case 5:case 6 : case 7 :case 8 :
			break;
		default :
		{
			InvalidValueException e = new InvalidValueException("RS232 data bits/byte", Integer.toString(getDataBits()));
			throw new CommException (e, "");
		}
		}
		switch (getParity())
		{
		case 1:
		case 2:
		case 0:
			break;
		default:
		{
			InvalidValueException e = new InvalidValueException("RS232 parity", Integer.toString(getParity()));
			throw new CommException (e, "");
		}
		}
		switch (getStopBits())
		{
		case 1:
		case 2:
			break;
		default:
		{
			InvalidValueException e = new InvalidValueException("RS232 stop bits", Integer.toString(getStopBits()));
			throw new CommException (e, "");
		}
		}
		switch (getFlowControl())
		{
		case 0:
		case 1:
		case 2:
			break;
		default:
		{
			InvalidValueException e = new InvalidValueException("RS232 flow control", Integer.toString(getFlowControl()));
			throw new CommException (e, "");
		}
		}
	}
	
	/**
	 * Produces, for example, "Rs232Parameters: 9600 8 N 1 no flow control", used in connection log
	 * messages.
	 */
	public String toString()
	{
		String message = "Rs232Parameters: "
				+ Integer.toString(getSpeed()) + " ";
		message += Integer.toString(getDataBits());
		message += " ";
		switch (getParity())
		{
		case 0:
			message += "N";
			break;
		case 1:
			message += "E";
			break;
		case 2:
			message += "O";
			break;
		default:
			message += "unknown parity";
			break;
		}
		message += " ";
		switch (getStopBits())
		{
		case 1:
			message += "1";
			break;
		case 2:
			message += "2";
			break;
		default:
			message += "unknown stop bits";
			break;
		}
		message += " ";
		switch (getFlowControl())
		{
		case 0:
			message += "no flow control";
			break;
		case 1:
			message += "XON/XOFF";
			break;
		case 2:
			message += "RTS/CTS";
			break;
		default:
			message += "unknown flow control";
			break;
		}
		return message;
	}
	
	public int getSpeed()
	{
		return speed_;
	}
	
	public int getDataBits()
	{
		return dataBits_;
	}
	
	public int getParity()
	{
		return parity_;
	}
	
	public int getStopBits()
	{
		return stopBits_;
	}
	
	public int getFlowControl()
	{
		return flowControl_;
	}
	
	/**
	 * These codes are the same numbers that the constructor checks and that
	 * Rs232Connection.useParameters switches on.
	 */
	public class Rs232FlowControl {
		public static final int RS232_NO_FLOWCONTROL = 0;
		public static final int RS232_XONXOFF  = 1;
		public static final int RS232_RTSCTS  = 2;
	}
	public class Rs232Parity {
		public static final int RS232_NO_PARITY   = 0;
		public static final int RS232_EVEN_PARITY = 1;
		public static final int RS232_ODD_PARITY  = 2;
	}
	public class Rs232StopBits {
		public static final int RS232_STOP1    = 1;
		public static final int RS232_STOP2    = 2;
	}
}
