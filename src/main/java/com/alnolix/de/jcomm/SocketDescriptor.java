package com.alnolix.de.jcomm;

import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.logging.Logger;

/**
 * Common interface of the socket wrappers: {@link SocketDescriptorClient} (TCP stream),
 * {@link SocketDescriptorServer} (TCP listening socket) and {@link SocketDescriptorDatagram}
 * (UDP). Errors of the java.net layer come out as CommExceptions.
 */
public abstract class SocketDescriptor
{
	private String name_;
	private Logger logger_;

	/**
	 * @param name name used in exceptions and logs, e.g. "[Server Socket]"
	 */
	public SocketDescriptor(String name) throws CommException
	{
		name_ = name;
		logger_ = Logger.getLogger("com.alnolix.de.jcomm.socket");
	}

	public String getName()
	{
		return name_;
	}

	protected Logger getLogger()
	{
		return logger_;
	}

	/**
	 * Connects without a given peer: a server socket waits for the next incoming connection.
	 *
	 * @param timeout connect timeout in ms
	 */
	protected void connect(long timeout) throws CommException
	{
		connect(null, timeout);
	}

	/**
	 * Converts a timeout in ms for the java.net calls, where 0 means "no limit": values above
	 * Integer.MAX_VALUE (such as the infinite 0xffffffff) become 0, and 0 or less becomes 1 ms,
	 * the shortest wait.
	 */
	protected static int longToIntTimeout(long timeout)
	{
		if (timeout > Integer.MAX_VALUE)
		{
			return 0;
		}
		if (timeout <= 0)
		{
			return 1;
		}
		return (int) timeout;
	}

	protected abstract SocketDescriptor accept() throws CommException;

	protected abstract void bind(SocketAddress endpoint) throws CommException;

	protected abstract void connect(SocketAddress endpoint, long timeout) throws CommException;

	protected abstract int read(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException;

	protected abstract int write(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException;

	protected abstract void close() throws CommException;

	protected abstract void setReuseAddress(boolean enable) throws CommException;

	protected abstract void setKeepAlive(boolean enable) throws CommException;

	protected abstract void setOOBInline(boolean oobinline) throws CommException;

	protected abstract void setSoLinger(boolean on, int linger) throws CommException;

	protected abstract InetAddress getInetAddress() throws CommException;

	protected abstract int getPort() throws CommException;
}
