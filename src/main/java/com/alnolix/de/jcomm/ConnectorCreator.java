package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;
import com.alnolix.de.jbase.NotImplementedException;

import java.util.logging.Logger;

/**
 * Creates connectors from connector ID strings.
 *
 */
public class ConnectorCreator {

	// / Creates a connector which is derived from the abstract base connector.
	/**
	 * This function creates a connector from the given string.
	 *
	 * Its format is like: TYPE&lt;a|p&gt;:[PARAMETERS]
	 *
	 * @param connectorId -
	 *            id string to create a connector
	 *
	 * @return Pointer to the new connector.
	 *
	 * @throws UnidentifiedConnectorException
	 *             if ID ptr is NULL or ID is not known.
	 */
	public static Connector createConnector(final String connectorId)
		throws CommException {
		Logger cLog = Logger.getLogger("com.alnolix.de.jcomm.creator");
		Connector createdConn = null;
		// Example: "tcpa:host:80" gives type "tcp", active true (the 'a' before the first ':') and
		// params "host:80". getConnectorIdTypeActive throws for a missing ':' or one at index 0 or
		// 1, so no empty type reaches the comparisons below.
		String id = getConnectorIdType(connectorId);
		boolean activeState = getConnectorIdTypeActive(connectorId);
		String idParam = getConnectorIdParam(connectorId);

		cLog
				.finest("Type `" + id + "' (" +
						(activeState ? "active" : "passive") +
						"), params=`" + idParam + "'");

		// Type matching is case-insensitive. Wrapping types build their inner connector by
		// recursion on the rest of the string, e.g. "recona:tcpa:host:80" wraps the connector for
		// "tcpa:host:80".
		if (0 == id.compareToIgnoreCase("recon")) {
			Connector h = ConnectorCreator.createConnector(idParam);

			createdConn = new ReconnectingConnector(h);
		} else if (0 == id.compareToIgnoreCase("rs232")) {
			createdConn = createRs232Connector(cLog, idParam, activeState);
		} else if (0 == id.compareToIgnoreCase("modem")) {
			// Modem builders get a fixed third argument (true for modem and dtrmodem, false for
			// pad and vpad); the a/p flag from the ID is not passed on.
			createdConn = createModemConnector(cLog, idParam, true);
		} else if (0 == id.compareToIgnoreCase("dtrmodem")) {
			createdConn = createModemConnector(cLog, idParam, true);
			// These settings apply only when the builder returned a connector. A null falls
			// through to the check below and becomes an UnidentifiedConnectorException.
			if (null != createdConn) {
                PadConnectorBase createdConnEx = (PadConnectorBase) createdConn;
				createdConnEx.setHangupString("");
				createdConnEx.setResetString("");
				createdConnEx.setDtrDropTime(250);
				createdConnEx.setDelayBase(250);
			}
		} else if (0 == id.compareToIgnoreCase("pad")) {
			createdConn = createModemConnector(cLog, idParam, false);
		} else if (0 == id.compareToIgnoreCase("vpad")) {
			createdConn = createModemConnector(cLog, idParam, false);
			if (null != createdConn) {
                PadConnectorBase createdConnEx = (PadConnectorBase) createdConn;
				// 15000 ms, the "15 sec dial timeout" listed for vpada in connectorUsage.
				createdConnEx.setDialTimeout(15000);
			}
		} else if (0 == id.compareToIgnoreCase("tcp")) {
			createdConn = createTcpConnector(cLog, idParam, activeState);
		} else if (0 == id.compareToIgnoreCase("ssl")) {
			// The part after "ssl<a|p>:" must itself be a TCP connector ID; the a/p flag of the
			// ssl part goes to SslTcpConnector.
			Connector underlyingConn = createConnector(idParam);
			if (underlyingConn instanceof TcpConnector) {
				createdConn = new SslTcpConnector((TcpConnector) underlyingConn,
												  activeState);
			} else {
				// A non-TCP inner connector is destroyed before throwing, so it does not stay
				// counted as live.
				underlyingConn.destroy();
				NotImplementedException e = new NotImplementedException();
				e.appendInfo("SSL connector requires underlying TCP!");
				throw new CommException(e, "[SSL: bad connector]");
			}
		} else if (0 == id.compareToIgnoreCase("udp")) {
			createdConn = createUdpConnector(cLog, idParam, activeState);
		} else if (0 == id.compareToIgnoreCase("file")) {
			createdConn = createFileConnector(cLog, idParam, activeState);
		} else if (0 == id.compareToIgnoreCase("echo")) {
			createdConn = new EchoConnector();
		} else if (0 == id.compareToIgnoreCase("stdio")) {
			// stdio uses a FileConnector built with no arguments.
			createdConn = new FileConnector();
		
		} else {
			CommException e = new UnidentifiedConnectorException(connectorId);

			e.appendInfo(
					   "Unknown connector type `" + id + "'");
			throw e;
		}
		// a known type must have produced a connector
		if (null == createdConn) {
			CommException e = new UnidentifiedConnectorException(connectorId);

			e.appendInfo(
					   "Unknown connector type `" + id + "': produced null.");
			throw e;
		}
		cLog.finest("Checking Java environment for -D" + "BIT_FLIP_ERROR");

		// finished creating this, overload by modifiers below
        Connector finalConn = createdConn;
       
		// Test hook: with -DBIT_FLIP_ERROR=N the returned connector is wrapped in a
		// BitFlipErrorConnector with flip chance 1/N, e.g. 1000 gives 0.001 and 0 gives 0.
		if (null != System.getProperty("BIT_FLIP_ERROR")) {

			String bitFlipErr = System.getProperty("BIT_FLIP_ERROR");
			// -1 marks "not a number", so a property value of "-1" takes the same path as
			// unparsable text.
			long bitFlipCha = -1; // see if we can convert the value to a
									// number
			try {

				bitFlipCha = Long.valueOf(bitFlipErr);
			} catch (NumberFormatException e) {
//ignored
			}
			// wrongly typed parameters will return a "0" and could be mistaken
			// for "always".
			if (-1 != bitFlipCha) {
				cLog.warning("BIT_FLIP_ERROR `" + bitFlipErr +
						"', returned connector will" +
						" randomly flip bits with a chance of 1:" +
						bitFlipCha);

				double frequency;

				if (0 == bitFlipCha)
					frequency = 0;
				else
					frequency = 1.0 / bitFlipCha;

				BitFlipErrorConnector newCreatedConn =
						new BitFlipErrorConnector(finalConn, frequency);
				if (newCreatedConn != null)
					finalConn = newCreatedConn;

			} else {
				cLog.warning("BIT_FLIP_ERROR `" + bitFlipErr +
						"' not a long value (" +
						"should be 1:chance for flip");
			}
		}

			cLog.finest("Returning connector: " +
					finalConn.getName() );
		
		return finalConn;
	}

	// / Prints the usage text.
	/**
	 * Prints the connector usage and the parameter usage.
	 */
	public static void usage() {

		connectorUsage();
		parameterUsage();
	}

	// / Print Connector usage.
	/**
	 * Print  connector usage.
	 */
	protected static void connectorUsage() {

		System.out.println("Format: <connector><a|p>:[params]  " +
				"(a: active, p: passive)\n" +
				"Supported Connectors:\n" +
				"  tcpa:HOST:PORT                      tcpp:[HOST:]PORT\n" +
				"  ssla:tcp<a|p>:[HOST]:PORT           sslp:tcp<a|p>:[HOST:]PORT\n" +
				"  udpa:HOST:PORT                      udpp:[HOST:]PORT\n" +
				"  rs232a:PORTNAME[,RSPARA]            rs232p:PORTNAME[,RSPARA]\n" +
				"  capia:PROTO:PHONENUMBER[@CAPIADDR]  capip:PROTO:PHONENUMBER[@CAPIADDR]\n" +
				"  modema:PHONENUMBER:<connector><a|p>:[params]\n" +
				"  dtrmodema:PHONENUMBER:<connector><a|p>:[params] (fast DTR control)\n" +
				"  pada:X3CONNECTSTR:<connector><a|p>:[params]\n" +
				"  vpada:X3CONNECTSTR:<connector><a|p>:[params] " +
				"(VOEB: 15 sec dial timeout)\n" +
				"  filea:FILE[:WRITEFILE]\n" +
				"  stdioa:\n" +
				"  echoa:\n" +
				"  recona:\n");
	}

	// / Print parameter usage.
	/**
	 * Prints the supported connector parameters.
	 */
	protected static void parameterUsage() {

		System.out.println("Supported Parameters:\n" +
				"  HOST           hostname or IP address " +
				"(e.g localhost, 127.0.0.1)\n" +
				"  PORT           IP port number\n" +
				"  PORTNAME:      COM1, COM2 (Windows)\n" +
				"                 /dev/ttyS0, /dev/ttyS1 (Linux)\n" +
				"  RSPARA:        speed[,bits[,parity[,stop[,flow(n,x,r)]]]]\n" +
				"  (example: rs232a:com1,38400,8,e,1,n)\n" +
				"  PROTO:         x25, v100, x75, slowmnp, slow, modem\n" +
				"  PHONENUMBER:   the number to dial\n" +
				"  X3CONNECTSTR:  Connect command for the PAD (X25 number, ..)\n" +
				"  (example: pada:1234" +
				"I05550100300DPOSM:rs232a:com1,9600,8,n,1,n)\n" +
				"  CAPIADDRESS:   Hostname/IP[:port] (port is optional)\n" +
				"  (example: capip:modem:5550100200@capi-host" +
				".example:6000\n" +
				"     Uses a passive CAPI Modem on 5550100200 " +
				"via capi-host on CAPI-port 6000)\n" +
				"  FILE:          Filename. When specifing two, the first is used\n" +
				"                 for reading, the second for writing. Both must " +
				"exist.");
	}

	// / Gets the type of a connector from its ID string.
	/**
	 * Returns the type of a connector from its ID string. It does not throw if
	 * type is not known. The type is the part of the ID string before the
	 * 'a' or 'p' in front of the first ':'.
	 *
	 * @param connectorId -
	 *            id String to create a connector
	 *
	 * @return Type string in an ID string, or an empty string.
	 */
	protected static String getConnectorIdType(final String connectorId)
		throws CommException {

		// Example: "tcpa:x" has ':' at index 4, so the type is substring(0, 3) = "tcp"; the
		// character just before ':' is the a/p flag. The index must exceed 1 so at least one type
		// character remains; otherwise "" is returned.
		String connectortype = "";
		if (connectorId != null
			&& connectorId.indexOf(':') > 1) {
			connectortype =	connectorId.substring(0, connectorId.indexOf(':') - 1);
		}
		return connectortype;
	}

	// / Gets the parameter of a connector from its ID string.
	/**
	 * Gets the parameter of a connector from its ID string. It does not throw if
	 * parametercards are wrong or not existing. The parametercard depends on the
	 * connector.
	 *
	 * @see ConnectorCreator#getConnectorIdTypeActive
	 *
	 * @param connectorId -
	 *            a connectorproperty string
	 *
	 * @return the Connector parameters (located after the first colon).
	 */
	protected static String getConnectorIdParam(final String connectorId)
		throws CommException {
		String connectorparameter = "";
		if (connectorId != null
			&& connectorId.indexOf(':') != -1) {
			// Everything after the first ':', further colons included, e.g. "ssla:tcpa:host:443"
			// gives "tcpa:host:443". Empty when there is no ':'.
			connectorparameter = connectorId.substring(connectorId.indexOf(':') + 1,
			       connectorId.length());
		}
		return connectorparameter;
	}

	// / extracts an active or passive connector from an ID string
	/**
	 * extracts an active or passive connector from an ID string (a or p in front
	 * of the first colon). The a/p determines, if a connection is active or
	 * passive.
	 *
	 * @see ConnectorCreator#getConnectorIdParam
	 *
	 * @param connectorId -
	 *            a connectorproperty string
	 *
	 * @return active=true or passive=false
	 * @throws UnidentifiedConnectorException
	 *             if ID is not (a|p) or there is no ':' in connectionid
	 */
	protected static boolean getConnectorIdTypeActive(final String connectorId)
		throws CommException {

		boolean activeState = true;
		// Index 0 or 1 is rejected, matching getConnectorIdType, which needs at least one type
		// character before the flag.
		if (connectorId == null || connectorId.indexOf(':') <= 1) {
			CommException e = new UnidentifiedConnectorException(connectorId);
			e.appendInfo("There is no `:' in the connectorID `"
					+ connectorId + "'");
			throw e;
		}

		char conToLower = '\0';
		// Only a/A and p/P are accepted; anything else throws rather than defaulting to active.
		switch (connectorId.charAt(connectorId.indexOf(':') - 1)) {
		case 'a':
		case 'A':
			conToLower = 'a';
			break;
		case 'p':
		case 'P':
			conToLower = 'p';
			break;
		default:
			CommException e = new UnidentifiedConnectorException(connectorId);
			e.appendInfo(
					   "Unknown connector type '" + connectorId + "'" +
					   "(missing 'a' or 'p')");
			throw e;
		}

		if ('p' == conToLower)
			activeState = false;
		else
			activeState = true;

		return activeState;
	}

	// / Creation of RS232 connector.
	protected static Connector createRs232Connector(Logger pLog,
													final String params,
													boolean activeState)
		throws CommException {

        Rs232Parameters rsParameters;
		// Comma-separated and positional: "com1,38400,8,e,1,n" gives port com1, speed 38400, 8
		// bits, parity 1, stop 1, flow 0. Missing trailing fields keep the defaults below (115200,
		// 8, N, 1, N). split always yields at least one element, so portName always comes from it.
		String test[] = params.split( "," );
		String portName = new String(params);
		String speed = "115200";
		String bits = "8";
		String parity = "N";// "N", "E", "O"
		String stop = "1";
		String flow = "N";// "N", "X", "R"
		String errMsg = "";

		int nrOfParams = test.length;
				
		int localParamCounter = 0;
		// test if we have enough parameters, can be subdevided into...
		if (nrOfParams > localParamCounter) {
			portName = test[localParamCounter++];
		}

		if (nrOfParams > localParamCounter) {
			// ... rs232params
			speed = test[localParamCounter++];
		}
		if (nrOfParams > localParamCounter) {
			bits = test[localParamCounter++];
		}
		if (nrOfParams > localParamCounter) {
			parity = test[localParamCounter++];
		}
		if (nrOfParams > localParamCounter) {
			stop = test[localParamCounter++];
		}
		if (nrOfParams > localParamCounter) {
			flow = test[localParamCounter++];
		}

		{ // check speed
			int ls = 19200;
			try {
				// Integer.decode also accepts hex such as "0x9600" and treats a leading 0 as
				// octal. The fallback value only keeps the later parseInt from failing; the
				// collected errMsg still makes this method throw.
				ls = Integer.decode(speed);
			} catch (NumberFormatException e) {
				pLog.config(
						   "bad speed: " + speed);
				errMsg = errMsg + " bad speed: " + speed;
//				In case of error puts the default value
			}

			speed = String.valueOf(ls);
		}
		{ // check bits
			int lbits = 8;
			try {
				lbits = Integer.decode(bits);
			} catch (NumberFormatException e) {
				pLog.config("bad bits: " + bits);
				errMsg = errMsg + " bad bits: " + bits;
//				In case of error puts the default value
			}

			bits = String.valueOf(lbits);
		}
		{ // check parity accepted as N or E or O
			// Parity and flow letters are case-insensitive and map to 0/1/2 in N/E/O and N/X/R
			// order. Stop must be exactly "1" or "2".
			if (0 == parity.compareToIgnoreCase("N"))
				parity = "0";
			else if (0 == parity.compareToIgnoreCase("E"))
				parity = "1";
			else if (0 == parity.compareToIgnoreCase("O"))
				parity = "2";
			else {
				pLog.config(
							"bad parity (not N/E/O): " + parity);
				errMsg = errMsg + " bad parity: " + parity;
//				In case of error puts the default value
				parity = "0";
			}
		}
		{ // check stop properly
			if (0 == stop.compareTo("1"))
				stop = "1";
			else if (0 == stop.compareTo("2"))
				stop = "2";
			else {
				pLog.config(
							"bad stop (not 1/2): " + stop);
				errMsg = errMsg + " bad stop: " + stop;
//				In case of error puts the default value
				stop = "1";
			}
		}
		{ // check flow accepted as N or X or R
			if (0 == flow.compareToIgnoreCase("N"))
				flow = "0";
			else if (0 == flow.compareToIgnoreCase("X"))
				flow = "1";
			else if (0 == flow.compareToIgnoreCase("R"))
				flow = "2";
			else {
				pLog.config(
							"bad flow control (not X/N/R): " + flow);
				errMsg = errMsg + " bad flow control: " + flow;
//				In case of error puts the default value
				flow = "0";
			}
		}

		// the parameters
		int	speedL, bitsL;
		int parityL, stopL, flowL;

		// After the checks above every string holds a plain decimal int, so these parses cannot
		// throw.
		speedL = Integer.parseInt(speed);
		bitsL = Integer.parseInt(bits);
		parityL = Integer.parseInt(parity);
		stopL = Integer.parseInt(stop);
		flowL = Integer.parseInt(flow);

		// All bad fields are reported together in one exception rather than stopping at the first.
		if (errMsg.length() > 0) {
			pLog.config("Parameter error, throwing exception");
			CommException e = new UnidentifiedConnectorException(params);

			e.appendInfo("The parameters `" + params +
					   "' or the connectorID are invalid: ");
			e.appendInfo(errMsg);
			throw e;
		}

        rsParameters=new Rs232Parameters(speedL, bitsL, parityL, stopL, flowL);		
		return new Rs232Connector(portName, rsParameters, activeState);
	}

	// / creates a capi connector. currently not implemented
	protected static Connector createCapiConnector(Logger pLog,
												   final String params,
												   boolean activeState){
		return null;
	}
	// / creates a generic (PAD) modem connector. currently not implemented
	protected static PadConnectorBase createModemConnector(Logger pLog,
        final String params,
        boolean activeState) {
		return null;
	}

	// / creates a tcp connector
	/**
	 * the data from string params is used to construct the connector
	 *
	 * @param params is a tcpsocketaddrstring
	 * @param activeState is a bool indicating wether this is a client (true), or a
	 * server conn
	 *
	 * @throws CommException
	 *             in case of and invalid address
	 */
	protected static Connector createTcpConnector(Logger pLog,
			   final String params,
			   boolean activeState) throws CommException {
		pLog.finest("try to create TcpConnector with `" + params + "'...");
		TcpSocketAddr localAddr, remoteAddr;
		String host = "";
		String port;

		// String.split drops trailing empty parts: "host:" becomes ["host"], "::" becomes an empty
		// array, and ":80" becomes ["", "80"]. Active IDs need HOST:PORT. Passive ones may give
		// PORT alone, leaving host empty (logged as INADDR_ANY).
		String[] tmp = params.split(":");

		if ((tmp.length == 0) || (tmp.length > 2)
			|| ((tmp.length == 1) && activeState)
			|| ((tmp.length == 1) && (tmp[0].length() == 0))
			|| ((tmp.length == 2)
				&& ((tmp[0].length() == 0) || (tmp[1].length() == 0)))) {
			InvalidValueException e =
				new InvalidValueException("tcp address identifier", params);
			throw new CommException(e, "[TCP: no host]");
		}

		if (tmp.length > 1) {
			host = tmp[0];
			port = tmp[1];
		} else {
			port = tmp[0];
		}

		String info = (host.length() > 0) ? "Socket Address: " + host + ":"
				: "Socket Address: " + "INADDR_ANY:";
		pLog.finest(info + port + "");

		try {
			remoteAddr = new TcpSocketAddr(host, port);
			localAddr = new TcpSocketAddr();
		} catch (InvalidValueException e) {
			CommException ComEx =
				new CommException(e, "[TCP: bad address]");

			ComEx.appendInfo(
				": host `" + host + "', port `" + port +
				"'");
			throw ComEx;
		}

		TcpParameters parms =
			new TcpParameters(activeState, true, true, true, 0);

		// The parsed address is the first constructor argument when active and the second when
		// passive; the default TcpSocketAddr() takes the other slot.
		return activeState ? new TcpConnector(remoteAddr, localAddr, parms) :
				  new TcpConnector(localAddr, remoteAddr, parms);
	}


	// / creates a UDP connector
	/**
	 * the data from string params is used to construct the connector
	 *
	 * @param params is a udpsocketaddrstring
	 * @param activeState is a bool indicating wether this is a client (true), or a
	 * server conn
	 *
	 * @throws CommException
	 *             in case of and invalid address
	 */
	protected static Connector createUdpConnector(Logger pLog,
			   final String params,
			   boolean activeState) throws CommException {
		pLog.finest("try to create UdpConnector with `" + params + "'...");
		UdpSocketAddr localAddr, remoteAddr;
		String host = "";
		String port;

		// Same splitting and validation rules as createTcpConnector, but host and port are not
		// appended to the error here.
		String[] tmp = params.split(":");

		if ((tmp.length == 0) || (tmp.length > 2)
			|| ((tmp.length == 1) && activeState)
			|| ((tmp.length == 1) && (tmp[0].length() == 0))
			|| ((tmp.length == 2)
				&& ((tmp[0].length() == 0) || (tmp[1].length() == 0)))) {
			InvalidValueException e =
				new InvalidValueException("udp address identifier", params);
			throw new CommException(e, "[UDP: no host]");
		}

		if (tmp.length > 1) {
			host = tmp[0];
			port = tmp[1];
		} else {
			port = tmp[0];
		}

		String info = (host.length() > 0) ? "Socket Address: " + host + ":"
				: "Socket Address: " + "INADDR_ANY:";
		pLog.finest(info + port + "");

		try {
			remoteAddr = new UdpSocketAddr(host, port);
			localAddr = new UdpSocketAddr();
		} catch (InvalidValueException e) {
			CommException ComEx =
				new CommException(e, "[UDP: bad address]");

			throw ComEx;
		}

		UdpParameters parms = new UdpParameters(activeState);

		// Same argument swap as for TCP: the parsed address comes first only when active.
		return activeState ? new UdpConnector(remoteAddr, localAddr, parms) :
				  new UdpConnector(localAddr, remoteAddr, parms);
	}
	
	
	// / creates a file connector. currently not implemented
	protected static Connector createFileConnector(Logger pLog,
												   final String params,
												   boolean activeState){
		return null;
	}

	// / private constructor
	private ConnectorCreator() {
		// empty
	}
}

/* end of file */
