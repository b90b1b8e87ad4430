package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ConnectTimeoutException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ConnectionAbortedByPeerException;
import com.alnolix.de.jcomm.ConnectionClosedByPeerException;
import com.alnolix.de.jcomm.ConnectionRefusedException;
import com.alnolix.de.jcomm.Connector;
import com.alnolix.de.jcomm.ConnectorCreator;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jcomm.WriteTimeoutException;

import org.apache.log4j.Logger;

/**
 * Class used to create a connection for sending/receiving C3 commands
 * to/from a C3 badge
 * 
 */
public class JC3ApiC3Connection implements JC3ApiConstants {

	/** C3 connection resource */
	protected String connectStr_;

	/** Connection operation timeout */
	protected long operationTo_;
	
	/** Backend logger */
	protected Logger logger_;
	
	
	/** JComm connector */
	protected Connector   connector_;
	
	/** JComm connection */
	protected Connection  connection_;
	

	/**
	 * Constructor.
	 * @param connectStr name of the external resource
	 * @param operationTo operation timeout
	 * @param logger backend logger
	 */
	public JC3ApiC3Connection(String connectStr, long operationTo, Logger logger) {
		connectStr_ = connectStr;
		operationTo_ = operationTo;
		logger_ = logger;
		connector_  = null;
		connection_ = null;
	}
	
	
	/**
	 * Returns the JComm Connection object.
	 * @return the JComm Connection object
	 */
	public Connection getConnection() {
		return connection_;
	}
	

	/**
	 * Creates the connection used for communication with the C3 badge.
	 */
	public void createC3Connection() throws CommException {

		// create C3 connection if not already created
		if (connector_ == null) {
			
			// Create and establish connection
			logger_.info("Creating connection `"+connectStr_+"' (connect to = 20000 ms, operation to = "+operationTo_+" ms) ...");
			// Only the first call connects; later calls do nothing while connector_ is set. The
			// connect timeout is 20000 ms. Reads use operationTo_ as given to the constructor, and
			// writes use 5000 ms.
			connector_  = ConnectorCreator.createConnector(connectStr_);
			connection_ = connector_.connect(20000L);
			connection_.establish();
			connection_.setReadTimeouts(operationTo_, 1000L);
			connection_.setWriteTimeouts(5000L, 1000L);
			logger_.info("Ok, connection `"+connection_.getName()+"' established !");
		}

	}
	

	/**
	 * Destroys the connection used for communication with the C3 badge.
	 */
	public void destroyC3Connection() throws CommException {

		// destroy C3 connection if it was created
		if (connector_ != null) {
			if (connection_ != null) {
			
				// Disconnect and destroy connection
				logger_.info("Disconnecting connection `"+connection_.getName()+"' ...");
				// The connection is disconnected before its connector is destroyed. Both fields
				// are nulled, so a second call does nothing.
				connector_.disconnect(connection_);
				connection_ = null;
				logger_.info("Ok, connection disconnected !");
			}
			connector_.destroy();
			connector_ = null;
		}

	}


	/**
	 * Returns the status of the specified exception as an integer.
	 * @param e exception to be analyzed
	 * @return the status code corresponding to this exception
	 */
	public static int exceptionToIntStatus(Exception e) {
		// Any other exception, or null, maps to 1 ("error"). The first matching type wins.
		int status = 1;
		
		if (e instanceof ConnectTimeoutException) {
			status = 2;
		} else if (e instanceof ConnectionRefusedException) {
			status = 3;
		} else if (e instanceof ReadTimeoutException) {
			status = 4;
		} else if (e instanceof WriteTimeoutException) {
			status = 5;
		} else if (e instanceof ConnectionClosedByPeerException) {
			status = 6;
		} else if (e instanceof ConnectionAbortedByPeerException) {
			status = 7;
		}
		
		return status;
	}
	
	/**
	 * Returns informative string corresponding to the specified C3 connection status.
	 * @param status C3 connection status as an integer
	 * @return the string corresponding to this status
	 */
	public static String intStatusToStr(int status) {
		// Codes outside 1..8 give "error unknown ?". exceptionToIntStatus never returns 8.
		String str = "error unknown ?";
		
		if (status == 1) {
			str = "error";
		} else if (status == 2) {
			str = "connection timeout";
		} else if (status == 3) {
			str = "connection refused";
		} else if (status == 4) {
			str = "read timeout";
		} else if (status == 5) {
			str = "write timeout";
		} else if (status == 6) {
			str = "connection closed by peer";
		} else if (status == 7) {
			str = "connection aborted by peer";
		} else if (status == 8) {
			str = "connection accepted but not confirmed";
		}
		
		return str;
	}
	
	
	
	
	

	
}
