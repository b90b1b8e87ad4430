package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.InstanceCounter;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Implements generic (partly virtual) connector interface. All classes can be
 * instantiated by the classes in {@link com.alnolix.de.jcomm.ConnectorCreator}.
 * Call {@link com.alnolix.de.jcomm.ConnectorCreator#createConnector} to
 * instantiate one of these.
 * 
 */
public abstract class Connector {

/**
 * Shared by all subclasses. The constructor, destroy and finalize report to it, and the static
 * getters at the end read from it.
 */
private static InstanceCounter	ic_ = new InstanceCounter("Connector");

long			totalReadTimeout_;
long			byteReadTimeout_;
long			connectTimeout_;
long			totalWriteTimeout_;
long			byteWriteTimeout_;
boolean			detached_;
boolean                 disconnectAllCalled_;
/**
 * Holds Connection objects. connect adds to it; disconnect and disconnectAll remove from it. Both
 * iterations run inside methods synchronized on this connector, and connect adds under the same
 * monitor.
 */
Vector			connections_;
protected Logger	connectorLogger_;
protected Logger	ctrlLogger_;

// / Virtual method to create a new connection from the connector.
/**
 * This method is called by the default Connector::connect above.
 * 
 * @see Connector#doDisconnect
 * @see Connector#connect
 * 
 */
protected abstract Connection doConnect() throws CommException;

// / Virtual method to disconnect a connection of the connector.
/**
 * This method is called by disconnect and disconnectAll for connections that
 * are registered in the connection list.
 * 
 * @throws CommException
 *             (transparent)
 */
protected abstract void doDisconnect(Connection connection)
							    throws CommException;

// / Try to connect and return new connection.
/**
 * If a connection is successfully established, register connection in the
 * list.
 * 
 * @see Connector#disconnect
 * 
 * @param millisecsTimeout
 *            The connect timeout to use for this attempt.
 * @return Newly established connection
 * 
 * @throws CommException
 *             if the connect or setting the timeouts failed (disconnect is
 *             called before the timeout exception is rethrown)
 * @throws NullPointerException
 *             if a NULL connection is returned from the abstract method
 *             doConnect (mark to be enhanced)
 */
public Connection connect(long millisecsTimeout) throws CommException {
	// The connect timeout is swapped in only for this attempt so doConnect can read it through
	// getConnectTimeout. The finally block restores the previous value even when doConnect throws.
	long oldTimeout = getConnectTimeout();
	setConnectTimeout(millisecsTimeout);

	Connection newConnection;
	try {
		// implemented by the concrete subclass
		newConnection = doConnect();
		// Same monitor as disconnect and disconnectAll, so the list is never iterated while this
		// adds to it.
		synchronized (this) {
			connections_.add(newConnection);
			connectorLogger_.finest("Connector `"
							+ getName()
							+ "' connect("
							+ millisecsTimeout
							+ " ms) OK, now having "
							+ connections_.size()
							+ " connection(s) active");
		}
	} finally {
		// restore timeout
		setConnectTimeout(oldTimeout);
	}

	// Timeouts are applied only after registration so that disconnect below finds the connection
	// in the list. Applying them earlier would turn a failure here into the "not administrated"
	// exception instead of a doDisconnect and destroy. RuntimeExceptions get the same cleanup as
	// CommExceptions.
	if (null != newConnection) {
		// set timeouts (catch exceptions because we should disconnect if
		// this fails)
		try {
			newConnection.setReadTimeouts(getTotalReadTimeout(),
							getByteReadTimeout());
			newConnection.setWriteTimeouts(getTotalWriteTimeout(),
							 getByteWriteTimeout());
		} catch (CommException e) {
			connectorLogger_
					.fine("CommException while setting timeouts " +
							  e);
			disconnect(newConnection);
			throw e;
		} catch (RuntimeException e) {
			connectorLogger_
					.fine("RuntimeException while setting timeouts " +
							  e);
			disconnect(newConnection);
			throw e;
		}
	} else {
		connectorLogger_
				.warning("doConnect() returned null - should throw!");
	}
	// Also reached when doConnect returned null; getName then throws the NullPointerException
	// documented above.
	ctrlLogger_.finest("Connector `" + getName()
					   + "' created new connection " +
					   newConnection.getName());
	return newConnection;
}

// / Try to connect and return new connection.
/**
 * Uses the current default connect timeout of this connector.
 * 
 * @throws CommException
 *             if the connect or setting the timeouts failed
 * @throws NullPointerException
 *             if a NULL connection is returned from the abstract method
 *             doConnect (mark to be enhanced)
 */
public Connection connect() throws CommException {
	// Passes the current value, so the swap and restore in connect(long) leaves it unchanged.
	return connect(getConnectTimeout());
}

// / Try to disconnect a connection.
/**
 * see doDisconnect, before doDisconnect is called, this method checks if this
 * connection is included in the connection list. if this fails, no child
 * function for disconnecting is called.
 * 
 * @see Connector#doDisconnect
 * 
 * @param connection
 *            A connection pointer which should be disconnected.
 * 
 * @throws CommException
 *             if the disconnect failed or the connection was not found in
 *             the connection list
 * @throws NullPointerException
 *             if the given connection pointer is NULL
 */
public synchronized void disconnect(Connection connection)
							    throws CommException {

	if (null == connection) {
		String msg = "disconnect(null) called on connector `"
				 + getName() + "'";
		connectorLogger_.finest(msg);
		throw new NullPointerException(msg);
	}
	// first, safely get the connection name
	String connName = "[unknown]";
	// A failing getName is taken as a sign the connection was already destroyed; the thrown
	// exception then carries "[unknown]" as the name.
	try {
		connName = connection.getName();
	} catch (Exception ex) {
		connectorLogger_
				.severe("connection.getName() failed in disconnect(), "
						+
						"maybe you called disconnect() twice "
						+
						"and  connection is already destroyed?");
		throw new CommException(ex, connName);
	}

	ctrlLogger_.finest("Connector `" + getName() +
			 "' being disconnecting connection " +
			 "(" + connName + ")...");
	// loop through connectionlist for disconnecting connection
	Iterator connIt = connections_.iterator();
	// Matches by identity, not equals. The order is doDisconnect, destroy, then removal: if either
	// of the first two throws, the connection stays registered and disconnectAll will try it
	// again.
	while (connIt.hasNext()) {
		if (connIt.next() == connection) {
			doDisconnect(connection);
			connection.destroy();
			connIt.remove();
			ctrlLogger_.finest("OK, Connector `"
							+ getName()
							+ "' disconnected ("
							+ connName
							+ "). Now having "
							+ connections_.size()
							+ " connection(s) active");
			return;
		}
	}
	// Reached for a connection owned by another connector or one already disconnected.
	CommException errExcp = new CommException(connName);

	errExcp.appendInfo("The connection (" + connName
					   + ") is not administrated (or already disconnected)" +
					   " by the connector " + getName() + ". This is definitely an internal error");
	
	ctrlLogger_
	.finest("Connector cannot disconnect because unknown connection, throwing "
			+ errExcp);
	// throw exception here because this should not happen
	throw errExcp;
}

// / Virtual method to get internal name for this connector.
/**
 * Implemented by the concrete connector.
 * 
 * @see Connector#getNetworkInfo
 * 
 * @return name of this connector
 */
public abstract String getName() throws CommException;

// / Gets network information.
/**
 * Gets the the network type, localaddress, remoteaddress and extra information
 * about this connection.
 * 
 * @see Connector#getName
 * 
 * @param networkinfo A networkinfo structure, containing the network type, 
 *                    localaddress, remoteaddress and extra information about 
 *                    this connection.
 */
public void getNetworkInfo(NetworkInfo networkinfo) throws CommException {
	// The buffers start with the caller's current values, so the abstract method may append or
	// replace. The finally block copies them back even when it throws, leaving partial results in
	// networkinfo.
	StringBuffer type = new StringBuffer(networkinfo.type_);
	StringBuffer localaddr = new StringBuffer(networkinfo.localAddr_);
	StringBuffer remoteaddr = new StringBuffer(networkinfo.remoteAddr_);
	StringBuffer extrainfo = new StringBuffer(networkinfo.extraInfo_);
	try {
		getNetworkInfo(type, localaddr, remoteaddr, extrainfo);
	} finally {
		networkinfo.type_ = type.toString();
		networkinfo.localAddr_ = localaddr.toString();
		networkinfo.remoteAddr_ = remoteaddr.toString();
		networkinfo.extraInfo_ = extrainfo.toString();
	}
}

public abstract void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
				 StringBuffer remoteaddr, StringBuffer extrainfo)
				 throws CommException;

// / set detached flag
/**
 * Calling detach on the object will set detached_ true.
 * 
 * @see Connector#isDetached
 */
public synchronized void detach() throws CommException {
	// Only sets the flag; the shown code reads it solely through isDetached.
	detached_ = true;
}

protected synchronized boolean isDetached() throws CommException {
	return detached_;
}

public long getConnectTimeout() throws CommException {
	return connectTimeout_;
}

public long getTotalReadTimeout() throws CommException {
	return totalReadTimeout_;
}

public long getByteReadTimeout() throws CommException {
	return byteReadTimeout_;
}

public long getTotalWriteTimeout() throws CommException {
	return totalWriteTimeout_;
}

public long getByteWriteTimeout() throws CommException {
	return byteWriteTimeout_;
}

public void setConnectTimeout(long timeout) throws CommException {
	connectTimeout_ = timeout;
}

public void setReadTimeouts(long totalTimeout, long byteTimeout)
					throws CommException {
	totalReadTimeout_ = totalTimeout;
	byteReadTimeout_ = byteTimeout;
}

public void setWriteTimeouts(long totalTimeout, long byteTimeout)
					 throws CommException{
	totalWriteTimeout_ = totalTimeout;
	byteWriteTimeout_ = byteTimeout;
}

// / default constructor
/**
 * Common constructor.
 * 
 * 
 * @param millisecsTimeout
 *            The default connect timeout to use with this connector.
 */
protected Connector(long millisecsTimeout) throws CommException {
	// 4294967294L marks an unset timeout
	if (millisecsTimeout == 4294967294L)
		throw new InvalidTimeoutException(
						  "Connector(DEFAULT_MILLISECS)",
						  millisecsTimeout,
						  4294967294L);

	connectTimeout_ = millisecsTimeout;
	// Read and write timeouts start at the unset marker; connect hands them to every new
	// connection unless setReadTimeouts or setWriteTimeouts ran first.
	totalReadTimeout_ = byteReadTimeout_ =
		totalWriteTimeout_ = byteWriteTimeout_ = 4294967294L;

	detached_ = false;
	disconnectAllCalled_ = false;

	connections_ = new Vector();

	connectorLogger_ = Logger.getLogger("com.alnolix.de.jcomm.connector");
	ctrlLogger_ = Logger.getLogger("com.alnolix.de.jcomm.ctrl");

	// Logged before ic_.constructed(), so the count shown excludes this instance.
	ctrlLogger_.finest("Connector constructed ("
		       + Connector.getNonDestroyed() + " total)");
	
	
	ic_.constructed();
}

// / Virtual destructor.
/**
 * The destructor does not close the registered connections; it warns if
 * disconnectAll() was not called or if connections are still registered.
 * 
 * @see Connector#disconnectAll
 * @see Connector#connect
 * @see Connector#disconnect
 */
public synchronized void destroy() throws CommException {

        // cleanup code NOT needing Connector member functions can be placed here
	
	if (! disconnectAllCalled_) {
		connectorLogger_
				.warning("Internal error: "
						+ "Connector::disconnectAll() was not called, see source.");
		connectorLogger_
		.finest("The child class of Connector that implements doDisconnect should "
				+
				"call disconnectAll() in the destructor. This cannot be done by "
				+
				"the Connector destructor, because the overloaded doDisconnect "
				+
				"method could not be called, because this child instance would "
				+
				"already be destroyed.");
	}

	try {
		if (connections_.size() != 0) {
			connectorLogger_.warning("Internal error: " + 
			connections_.size() + 
			" connection(s) were not cleanly closed");
		}

	} finally {
		// Counted as destroyed even if the size check throws. getName is called after that, so a
		// subclass must still answer it at this point.
		ic_.destroyed();
		ctrlLogger_.finest("Connector `" + getName() +
				   "' destroyed (" + getNonDestroyed() + 
				   " total)");
	}
}

/**
 * Reports separately from destroy, so getNonDestroyed and getNonFinalised count different events.
 */
protected void finalize() {
	ctrlLogger_.finest("Connector finalized");
	ic_.finalised();
}

protected synchronized void disconnectAll() throws CommException {

	ctrlLogger_.finest("Connector::disconnectAll()");
	if (disconnectAllCalled_) {
		connectorLogger_
			.warning("Connector::disconnectAll() was already called before!");
	}

	// Set before the loop, so destroy stops warning even if some disconnects below fail.
	disconnectAllCalled_ = true;
	if (connections_.size() > 0) {
		connectorLogger_.info("The connector `" + getName() +
					  "' has " + connections_.size() +
					  " connection(s)" +
					  " in disconnectAll(). Please call" +
					  " connector->disconnect(connection)"
					  +
					  " for all connections." +
					  " I will try to clean up.");
	}

	Iterator connIt = connections_.iterator();
	while (connIt.hasNext()) {
		Connection connection = (Connection) connIt.next();
		// Null entries can be present because connect registers whatever doConnect returned.
		if (null != connection) {
			// A CommException is logged and swallowed per connection, and the entry is removed
			// regardless. Any other exception leaves the loop, keeping this and the remaining
			// entries registered.
			try {
				doDisconnect(connection);
				connection.destroy();
			} catch (CommException e) {
				// Exception was thrown and will be ignored.
				connectorLogger_
					.warning("CommException in doDisconnect called by disconnectAll()" +
								 e);
				connectorLogger_
					.warning("CommException: will be ignored!");
			}
		}
		connIt.remove();
	}
	ctrlLogger_.finest("Connector::disconnectAll() OK");
}

public static String getInstanceInfo(){
	return Connector.ic_.getInfoString();
}

public static int getNonDestroyed(){
	return Connector.ic_.getNonDestroyed();
}

public static int getNonFinalised(){
	return Connector.ic_.getNonFinalised();
}

}

/* end of file */
