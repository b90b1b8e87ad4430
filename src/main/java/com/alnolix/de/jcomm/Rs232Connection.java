/*
 * Wraps one serial port behind the connection base class, opening and configuring it, then moving
 * bytes through its streams. The constructor only normalises the port name; doConnect must run
 * before reads, writes or parameter changes, because those use port_ directly. useParameters turns
 * the numeric codes of Rs232Parameters into SerialPort settings. Reads first drain readCache_,
 * which a passive connect fills with the byte that showed the peer was there. They then loop on
 * the input stream, and setReceiveTimeout turns the remaining timeout into a port receive timeout.
 */
package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidOperationException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;

public class Rs232Connection extends ConcreteConnectionBase
{
	public final boolean ENABLE_RECEIVE_TIMEOUT_PRECISION_LOGGING = false;
	
    protected Logger                        rs232Logger_                 = Logger.getLogger("com.alnolix.de.jcomm.rs232");
	protected SerialPort                    port_                        = null;
	protected String                        portName_;
	protected Rs232Parameters               parameters_;
	protected ByteBuffer                    readCache_;
	protected Timer                         timerRxTo_;
	/**
	 * Receive timeout last handed to the port, or -1 before the first one, so an unchanged value
	 * is not set again on every read pass.
	 */
	protected int                           lastRxTo_;
	/**
	 * Sticky: once a read sees end of stream, every later read fails at once.
	 */
	protected boolean                       readClosedByPeer_;
	protected boolean                       writeClosedByPeer_;
	
	public Rs232Connection(
			String portName,
			Rs232Parameters parameters)
			throws CommException
	{
		super(3600000, 60000, 3600000, 60000, "com.alnolix.de.jcomm.io.rs232");
		portName_ = portName;
		parameters_ = parameters;
		readCache_ = new ByteBuffer();
		timerRxTo_ = null;
		lastRxTo_ = -1;
		readClosedByPeer_ = false;
		writeClosedByPeer_ = false;
		// An empty default keeps the startsWith checks below working when the property is missing.
		String osName = System.getProperty("os.name", "").toLowerCase();
		// --- If no port specified, open COM1 on Windows, ttyS0 on
		// Linux if possible ---
		if (portName_.length() == 0)
		{
			if (osName.startsWith("windows"))
			{
				portName_ = "COM1";
			}
			else if (osName.startsWith("linux"))
			{
				portName_ = "/dev/ttyS0";
			}
		}
		// Lower-case "com" names are upper-cased so the COM-to-Linux mapping below also applies to
		// them.
		if (portName_.startsWith("com"))
		{
			portName_ = portName_.toUpperCase();
		}
		// On Linux a Windows-style name maps to a zero-based tty, for example "COM2" gives "2",
		// then port 1, then "/dev/ttyS1". A name whose fourth character is '0' is left as it is.
		if (portName_.startsWith("COM") && portName_.length() >= 4
				&& portName_.charAt(3) != '0' && osName.startsWith("linux"))
		{
			String str = portName_.substring(portName_.length() - 
			portName_.length() + 3, portName_.length()).trim();
			int port = 0;
			try
			{
				port = Integer.decode(str).intValue();
			}
			catch (NumberFormatException e)
			{
				throw new CommException(e, getName());
			}
			portName_ = "/dev/ttyS";
			portName_ += Integer.toString(port - 1);
		}
	}

	public void destroy()
			throws CommException
	{
		rs232Logger_.finer("Closing Rs232 connection...");
		close();
		super.destroy();
	}

	protected void close()
	{
		// close is safe to call before doConnect, or after a failed doConnect, because the port
		// may never have been opened.
		if (port_ != null)
		{
			rs232Logger_.finer("Closing Serial port...");
			port_.close();
		}
	}

	protected void setReceiveTimeout(long timeout)
			throws CommException
	{
		// Both the zero timeout and the infinite timeout disable the port timeout. Zero-timeout
		// reads avoid blocking by checking available() in doConcreteRead before they reach this
		// point.
		if (timeout == 0)
		{
			port_.disableReceiveTimeout();
			rs232Logger_.finest("Zero timeout, disabling receive timeout");
		}
		else if (timeout == 0xffffffffL)
		{
			port_.disableReceiveTimeout();
			rs232Logger_.finest("Infinite timeout, disabling receive timeout");
		}
		else
		{
			int intTimeout;
			if (timeout > 0x7FFFFFFF)
			{
				intTimeout = 0x7FFFFFFF;
				rs232Logger_.warning("Long timeout " + timeout + 
				" truncated to Int timeout " + intTimeout);
			}
			else
			{
				intTimeout = (int)timeout;
			}
            // Half the timeout minus 100 ms, rounded down to 100 ms steps, at least 100 ms
            int rxTo = intTimeout / 2;
            
            if (rxTo > 100)
                rxTo -= 100;
            else
                rxTo = 1;
            
            rxTo = (rxTo / 100) * 100;
            if (rxTo < 100)
                rxTo = 100;
            try
            {   
                // Reconfiguring the driver only on change keeps a multi-pass read from resetting
                // the port each time.
                if (rxTo != lastRxTo_)
                {
                    lastRxTo_ = rxTo;
    				rs232Logger_.finest("Setting serial port receive timeout : " + rxTo + "ms");
    				port_.enableReceiveTimeout(rxTo);
    				// Some drivers accept enableReceiveTimeout without applying it, and a read
    				// could then block without limit, so this is reported as unsupported.
    				if (!port_.isReceiveTimeoutEnabled())
    				{
    					throw new UnsupportedCommOperationException(
    							"Receive Timeout not enabled after port_.enableReceiveTimeout()!");
    				}
                }
			}
			catch (UnsupportedCommOperationException e)
			{
				rs232Logger_.finest("chaining UnsupportedCommOperationException: "
						+ e);
				throw new CommException(e, getName());
			}
		}
	}

	protected int doConcreteRead(
			byte[] buffer,
			int length)
			throws CommException
	{
		if (readClosedByPeer_)
		{
			// Was closed in a previous call
			CommException e = new ConnectionClosedByPeerException(getName());
			e.appendInfo("read already closed by peer in previous call");
			throw e;
		}
		// Created fresh for each call from the current total and per-byte read timeouts, so each
		// call gets its own budget.
		ConnectionTimeoutsAuto timeoutsAuto = new ConnectionTimeoutsAuto(
				getTotalReadTimeout(), getByteReadTimeout());
		try
		{
			int pos = 0;
			if (readCache_.getLength() > 0)
			{
				rs232Logger_.finest("doConcreteRead(" + length + "): "
						+ readCache_.getLength() + " cached");
				int available = readCache_.getLength();
				// Takes at most length cached bytes; any extra stays at the front of readCache_
				// for the next call.
				int dataToCopy = available > length ? length : available;
				System.arraycopy(readCache_.getArray(), 0, buffer, 0, dataToCopy);
				readCache_.remove(0, dataToCopy);
				pos += dataToCopy;
				if (pos >= length)
				{
					return pos;
				}
			}
			do
			{
				int seg = length - pos;
				// With a zero timeout the call never blocks: it returns what the cache gave,
				// possibly 0, when the stream has nothing waiting.
				if (timeoutsAuto.isZero() && port_.getInputStream().available() == 0)
				{
					rs232Logger_.finest("Zero timeout, no data available");
					return pos;
				}
				long timeout = timeoutsAuto.getCurrentTimeout();
				// Timeouts above 20 s are capped at 19600 ms, which setReceiveTimeout turns into a
				// 9700 ms port timeout. A long wait then becomes several shorter stream reads
				// while timeoutsAuto keeps the overall deadline.
				if (timeout > 20000){
					rs232Logger_.finest("limiting long timeout " + timeout + " ms to 2 * 9800 ms");
					timeout = 19600;
				}
				setReceiveTimeout(timeout);
				int count = port_.getInputStream().read(buffer, pos, seg);
				switch (count)
				{
				// 0 means the port receive timeout ran out with no byte. The loop continues until
				// timeoutsAuto reports a timeout.
				case 0:
					if (pos > 0)
					{
						rs232Logger_.finest("Intercharacter timeout" +
						" (" + getByteReadTimeout() + " ms" + 	                        
						") while reading, might be Ok. Returning " + pos + 
						" bytes read so far");
					}
					break;

				case -1:
					readClosedByPeer_ = true;
					break;

				default:

					pos += count;
					if (pos < length)
					{
						rs232Logger_.finest(
							"Read only " + count + " byte(s) out of "
							+ seg
							+ " requested, will try to loop");
					}
					break;
				}
				// The timeout state is updated only when another pass will run, passing whether
				// this pass brought bytes.
				if (!readClosedByPeer_ && pos < length)
				{
					timeoutsAuto.updateCurrentTimeout(count > 0);
				}
			} while (!readClosedByPeer_ && !timeoutsAuto.isTimedout()
					&& pos < length);
			if (readClosedByPeer_)
			{
				// End of stream after some data returns that data now; the sticky flag makes the
				// next call throw.
				if (pos <= 0)
				{
					CommException e = new ConnectionClosedByPeerException(
						getName());
					e.appendInfo("port_.read() = -1");
					throw e;
				}
				rs232Logger_.finest(
						"Connection closed by peer while reading! Returning "
								+ pos
								+ " bytes read so far anyway");
			}
			return pos;
		}
		catch (IOException e)
		{
			rs232Logger_.finest("chaining IOException: " + e);
			throw new CommException(e, getName());
		}
	}

	protected int doConcreteWrite(
			byte[] buffer)
			throws CommException
	{
	    int pos = 0;
		try
		{
			// The whole buffer goes in one stream write, so a success always reports buffer.length
			// bytes.
			port_.getOutputStream().write(buffer);
			pos += buffer.length;
		}
		catch (IOException e)
		{
			rs232Logger_.finest("chaining IOException: " + e);
			throw new CommException(e, getName());
		}
		return pos;
	}

	public String getName()
	{
		return portName_;
	}

	protected void useParameters(Rs232Parameters parameters)
			throws CommException
	{
		// Codes the switches do not know fall back to 8 data bits, 1 stop bit, no parity and no
		// flow control. The Rs232Parameters constructor already rejects such codes.
		int speed, databits, parity, stopbits, flow;
		speed = parameters.getSpeed();
		switch (parameters.getDataBits())
		{
		case 5:
			databits = SerialPort.DATABITS_5;
			break;
		case 6:
			databits = SerialPort.DATABITS_6;
			break;
		case 7:
			databits = SerialPort.DATABITS_7;
			break;
		case 8:
		default:
			databits = SerialPort.DATABITS_8;
			break;
		}
		switch (parameters.getStopBits())
		{
		case 2:
			stopbits = SerialPort.STOPBITS_2;
			break;
		case 1:
		default:
			stopbits = SerialPort.STOPBITS_1;
			break;
		}
		switch (parameters.getParity())
		{
		case 1:
			parity = SerialPort.PARITY_EVEN;
			break;
		case 2:
			parity = SerialPort.PARITY_ODD;
			break;
		case 0:
		default:
			parity = SerialPort.PARITY_NONE;
			break;
		}
		switch (parameters.getFlowControl())
		{
		case 2:
			flow = SerialPort.FLOWCONTROL_RTSCTS_IN | SerialPort.FLOWCONTROL_RTSCTS_OUT;
			break;
		case 1:
			flow = SerialPort.FLOWCONTROL_XONXOFF_IN | SerialPort.FLOWCONTROL_XONXOFF_OUT;
			break;
		case 0:
		default:
			flow = SerialPort.FLOWCONTROL_NONE;
			break;
		}
		try
		{
			// Needs an open port_, so this only works after doConnect has opened the port.
			port_.setSerialPortParams(speed, databits, stopbits, parity);
			port_.setFlowControlMode(flow);
		}
		catch (UnsupportedCommOperationException e)
		{
			rs232Logger_.finest("chaining UnsupportedCommOperationException: "
					+ e);
			throw new CommException(e, getName());
		}
		rs232Logger_.finest("Rs232 port (" + getName()
				+ ") configured with " + parameters);
	}

	public Rs232Parameters setParameters(Rs232Parameters parameters)
			throws CommException
	{
		Rs232Parameters old = getParameters();
		// The new parameters are stored before they are applied.
		parameters_ = parameters;
		useParameters(parameters_);
		return old;
	}

	public Rs232Parameters getParameters()
	{
		return parameters_;
	}

	public boolean getCts()
			throws CommException
	{
		// Reports false instead of failing while no port is open.
		return (port_ != null) ? port_.isCTS() : false;
	}

	public void setDtr(boolean value)
			throws CommException
	{
		if (port_ != null)
		{
			port_.setDTR(value);
		}
	}

	public void setRts(boolean rts)
			throws CommException
	{
        // Under RTS/CTS the driver drives RTS itself, so a manual change is rejected even before
        // the port is open.
        if (getParameters().getFlowControl() == Rs232Parameters.Rs232FlowControl.RS232_RTSCTS)
        {
            InvalidOperationException e = new InvalidOperationException();
            e.appendInfo("You can't set RTS explicitely while using RTS/CTS flow control");
            throw new CommException(e, getName());
        }
        if (port_ != null)
			port_.setRTS(rts);
	}

	/**
	 * The base class sees every message first. Only the "rs232" group is handled here, and any
	 * other message name in that group throws.
	 */
	public void handleMessage(
			String group,
			String message,
			ByteBuffer data,
			ByteBuffer reply)
			throws CommException
	{
		super.handleMessage(group, message, data, reply);
		if (group.compareToIgnoreCase("rs232") == 0)
		{
			rs232Logger_.finest("rs232 handleMessage(\"" + group
					+ "\", \"" + message + "\", ...)");
			if (message.compareToIgnoreCase("setdtr") == 0)
			{
				// Only the first data byte counts. Java bytes are signed, so values 0x80 to 0xFF
				// are negative and clear the line, just like 0.
				if (data.getArray()[0] > 0)
				{
					setDtr(true);
				}
				else
				{
					setDtr(false);
				}
			}
			else if (message.compareToIgnoreCase("setrts") == 0)
			{
				if (data.getArray()[0] > 0)
				{
					setRts(true);
				}
				else
				{
					setRts(false);
				}
			}
			else if (message.compareToIgnoreCase("getcts") == 0)
			{
				// The reply is cleared first so it holds exactly one byte, 1 for CTS high and 0
				// for low.
				reply.clear();
				if (getCts())
				{
					reply.append(1);
				}
				else
				{
					reply.append(0);
				}
			}
			else
			{
				CommException e = new CommException(getName());
				e.appendInfo("handleMessage(\"" + group + "\", \"" + message
						+ "\", ...)" + ": command is invalid (not supported)");
				throw e;
			}
		}
	}

	public void getNetworkInfo(
			StringBuffer type,
			StringBuffer adapter,
			StringBuffer remote,
			StringBuffer specific)
			throws CommException
	{
		// The specific buffer is left untouched, and the remote side is empty because a serial
		// line has no address.
		type.replace(0, type.length(), "rs232");
		adapter.replace(0, adapter.length(), getName());
		remote.replace(0, remote.length(), "");
	}

	public void doConnect(
			long connectTimeout,
			boolean activeConnection)
			throws CommException
	{
		rs232Logger_.finest("Trying to open Rs232 port (" + getName()
				+ ") with " + getParameters());
		CommPortIdentifier id = null;
		try
		{
			id = CommPortIdentifier.getPortIdentifier(getName());
		}
		catch (NoSuchPortException e)
		{
			// The port lookup failed, so the serial ports the driver can see are collected to make
			// the warning useful. An empty list points to a driver setup problem, not a wrong
			// name.
			String ports = "";
			for (Enumeration enum_ = CommPortIdentifier.getPortIdentifiers(); enum_.hasMoreElements();)
			{
				CommPortIdentifier port = (CommPortIdentifier) enum_
						.nextElement();
				if (port.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					if (ports.length() > 0)
					{
						ports += ", ";
					}
					ports += port.getName();
				}
			}
			if (ports.length() == 0)
			{
				rs232Logger_.warning("Could not list available COM ports. "
						+ "The javax.comm package is possibly not configured properly?");
			}
			else
			{
				rs232Logger_.warning("No such COM port `" + getName()
						+ "'. " + "Available COM ports are: " + ports);
			}
			rs232Logger_.finest("chaining NoSuchPortException: " + e);
			throw new CommException(e, getName());
		}
		try
		{
			// Waits up to 1000 ms for another owner to release the port, then fails with
			// PortInUseException.
			port_ = (SerialPort) id.open("jcomm.rs232", 1000);
		}
		catch (PortInUseException e)
		{
			rs232Logger_.warning("COM port `" + getName()
					+ "' already in use");
			throw new CommException(e, getName());
		}
		rs232Logger_.finest("Ok, Rs232 port (" + getName() + ") opened!");
		// Configure it
		useParameters(getParameters());
		if (!activeConnection)
		{
			// Passive connection: wait until incoming data becomes
			// available
			rs232Logger_.finest(
					"Rs232 connection now active. Waiting for incoming data for "
							+ connectTimeout + " ms...");
			// A passive connect counts as established only when the peer sends a byte within
			// connectTimeout. Both read timeouts are set to that value for this one-byte read.
			byte[] buffer = new byte[1];
			long oldRxTo = getByteReadTimeout();
			long oldTotalRxTo = getTotalReadTimeout();
			setReadTimeouts(connectTimeout, connectTimeout);
			int count;
			try
			{
				count = doRead(buffer, 1);
			}
			finally
			{
				// The finally block restores the caller's timeouts even when the read throws.
				setReadTimeouts(oldTotalRxTo, oldRxTo);
			}
			if (count != 1)
			{
				// Timeout or error
				rs232Logger_.finest("throwing new ConnectTimeoutException");
				CommException e = new ConnectTimeoutException(getName());
				e.appendInfo("Timeout " + connectTimeout + " ms");
				throw e;
			}
			else
			{
				rs232Logger_.finest("Ok, bytes available for reading on serial port!"
						+ " (starting with 0x"
						+ LogUtil.getByteToHexStr(buffer[0]) + " ...)");
				// The byte proving the peer is there goes into readCache_, so the first
				// doConcreteRead returns it ahead of the stream data.
				readCache_.append(buffer[0]);
			}
		}
	}
	
	public SerialPort getPort(){
	    return port_;
	}
}
