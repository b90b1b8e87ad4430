/*
 * Builds a serial connection for a fixed port name and parameters each time the base connector
 * asks for one. The connector is set up with the infinite timeout value. A connection whose
 * connect attempt fails is destroyed before the error goes back to the caller, so its port is
 * released.
 */
package com.alnolix.de.jcomm;

class Rs232Connector extends Connector
{
	protected Rs232Parameters parameters_;
	protected String portName_;
	protected boolean active_;
	
	protected Rs232Connector(String portName, Rs232Parameters parameters, boolean active)
	throws CommException
	{
		// Infinite here means the connect timeout passed on to a passive connection's wait for its
		// first byte.
		super(0xffffffffL); // 0xffffffff = infinite timeout
		parameters_ = parameters;
		portName_ = portName;
		active_ = active;
	}
	
	public void destroy() throws CommException
	{
		disconnectAll();
		super.destroy();
	}
	
	public void getNetworkInfo(
		StringBuffer type,
		StringBuffer adapter,
		StringBuffer remote,
		StringBuffer specific)
		throws CommException
	{
		type.replace(0, type.length(), "rs232");
		adapter.replace(0, adapter.length(), portName_);
		// Any peer on the line is accepted, so no specific remote is named.
		remote.replace(0, remote.length(), "ANY");
	}
	
	protected Connection doConnect()
	throws CommException
	{
		Rs232Connection connection = new Rs232Connection(portName_, parameters_);
		try
		{
			connection.doConnect(getConnectTimeout(), active_);
		}
		catch(CommException e)
		{
			// doConnect may have opened the port before failing, for example while configuring it
			// or waiting for the first byte, and destroy closes it.
			connection.destroy();
			throw e;
		}
		return connection;
	}

	protected void doDisconnect(Connection connection) throws CommException
	{
	}
	
    public String getName()
    {
        return portName_;
    }
}
