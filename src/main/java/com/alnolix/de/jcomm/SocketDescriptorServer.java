package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Socket descriptor for TCP server ports.
 *
 */
public class SocketDescriptorServer extends SocketDescriptor
{
	/************
	   * Fields *
	 ************/

	/** TCP socket once accepted. */
	protected Socket socket_ = null;

	/** The underlying java ServerSocket. */
	protected ServerSocket sSocket_ = null;

	/********************************
	   *Constructor & Destructor:   *
	 ********************************/

	public	SocketDescriptorServer() throws CommException
	{
		super("[Server Socket]");
	}

	/********************
	   *Methods & Funcs:*
	 ********************/

	/**
	 *
	 * Tries to return the internal server socket. If the job is not yet fully
	 * initialized, it creates it lazily.
	 *
	 * @return server socket
	 *
	 */
	protected ServerSocket getServerSocket() throws CommException
	{
		ServerSocket toReturn;
		// The server socket is created unbound on first use, so options such as SO_REUSEADDR can
		// still be set before bind().
		if (sSocket_ != null)
		{
			toReturn = sSocket_;
		}
		else
		{
			try
			{
				sSocket_ = new ServerSocket();
			}
			catch (IOException e)
			{
				throw new CommException(e, getName()); // Should normally not occur...
			}
			toReturn = sSocket_;
		}
		return toReturn;
	}

	/**
	 *
	 * Builds a new local SocketDescriptor representing the remote connection
	 * endpoint accepted by connect().
	 *
	 * @return incoming connection to the caller
	 *
	 */
	protected SocketDescriptor accept() throws CommException
	{
		// Only a successful connect() fills socket_, so accept() must follow it.
		if (socket_ == null)
		{
			CommInternalException e = new CommInternalException("Cannot accept(), socket_ == null");
			throw new CommException(e, getName());
		}

		// socket_ is not cleared here. Each call wraps whatever socket the most recent connect()
		// accepted.
		return new SocketDescriptorClient(socket_);
	}

	/**
	 *
	 * Binds to a local address, creating the underlying server socket.
	 *
	 * @param endpoint Where to bind.
	 *
	 */
	protected void bind(SocketAddress endpoint) throws CommException
	{
		try
		{
			// This first call creates the server socket if needed. bind(endpoint) uses Java's
			// default backlog, and a null endpoint takes any local address with an ephemeral port.
			getServerSocket().bind(endpoint);
			getLogger().finest("bind() Ok, " + endpoint);
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Connects the socket, waiting for incoming connection.
	 * Here pseudo connect occurs as we wait for an incoming connections.
	 *
	 * @param endpoint Should be NULL here!
	 * @param timeout Pseudo connect timeout, meaning waiting timeout for incoming connection.
	 *
	 */
	protected void connect(SocketAddress endpoint, long timeout) throws CommException
	{
		// A server cannot choose its peer. It takes whichever client connects first, so a given
		// endpoint is refused.
		if (endpoint != null)
		{
			InvalidValueException e = new InvalidValueException("Unexpected SocketAddress endpoint", "!= null");
			throw new CommException(e, getName());
		}

		getLogger().finest("Waiting for incoming connection for " + timeout + " ms...");

		try
		{
			// The timeout bounds how long accept() waits, and 0 waits with no limit.
			getServerSocket().setSoTimeout(longToIntTimeout(timeout));

			// accept() blocks until a connection arrives or the timeout expires;
			// the accepted socket is kept for a later accept() call
			socket_ = getServerSocket().accept();
			getLogger().finest("Ok, server received incoming connection!");
		}
		catch(SocketTimeoutException e)
		{
			// A timeout becomes ConnectTimeoutException, so callers can tell "no client came"
			// apart from a real I/O failure.
			CommException ex = new ConnectTimeoutException(getName());
			ex.appendInfo("Timeout " + timeout + " ms");
			throw ex;
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Not implemented here!
	 *
	 * @param buffer A buffer to store what was read.
	 * @param offset The index of the first byte filled.
	 * @param length The maximum number of bytes to read.
	 * @param initialTimeout Initial read timeout in milliseconds.
	 * @param maxTimeout Timeout in milliseconds for all further reads.
	 *
	 */
	protected int read(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot read() from server socket");
		throw e;
	}

	/**
	 *
	 * Not implemented here!
	 *
	 * @param buffer Contains what to write
	 * @param offset The index of the first byte from which data is taken
	 * @param length The number of bytes from which data is taken
	 * @param initialTimeout Initial write timeout in milliseconds.
	 * @param maxTimeout Timeout in milliseconds for all further writes.
	 *
	 */
	protected int write(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot write() from server socket");
		throw e;
	}

	/**
	 *
	 * Causes to close down the output pointing to the remote peer.
	 * In our case, does nothing.
	 *
	 */
	protected void shutdown() throws CommException
	{
		// Has no effect here...
	}

	/**
	 *
	 * Closes the server socket.
	 *
	 */
	protected void close() throws CommException
	{
		try
		{
			// If no server socket existed yet, getServerSocket() creates one here just to close
			// it. Closing the server socket does not close a connection already accepted into
			// socket_.
			if (!getServerSocket().isClosed())
			{
				getServerSocket().close();
				getLogger().finest("server socket was opened, close() Ok");
			}
			else
			{
				getLogger().finest("server socket already closed, close() not needed");
			}
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Enables/disables SO_REUSEADDR socket option.
	 *
	 * @param enable boolean
	 *
	 */
	protected void setReuseAddress(boolean enable) throws CommException
	{
		try
		{
			getServerSocket().setReuseAddress(enable);
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Tests if SO_REUSEADDR is enabled on this socket.
	 *
	 * @return boolean
	 *
	 */
	protected boolean getReuseAddress() throws CommException
	{
		try
		{
			return getServerSocket().getReuseAddress();
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Enable/disable SO_KEEPALIVE socket option.
	 *
	 * @param enable boolean
	 *
	 */
	protected void setKeepAlive(boolean enable) throws CommException
	{
		// Has no effect here...
	}

	/**
	 *
	 * Tests if SO_KEEPALIVE is enabled.
	 *
	 * @return boolean
	 *
	 */
	protected boolean getKeepAlive() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot getKeepAlive() from server socket");
		throw e;
	}

	/**
	 *
	 * Enables/disables SO_OOBINLINE socket option.
	 *
	 * @param oobinline boolean
	 *
	 */
	protected void setOOBInline(boolean oobinline) throws CommException
	{
		// Has no effect here...
	}

	/**
	 *
	 * Tests if SO_OOBINLINE is enabled.
	 *
	 * @return boolean
	 *
	 */
	protected boolean getOOBInline() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot getOOBInline() from server socket");
		throw e;
	}

	/**
	 *
	 * Enables/disables SO_LINGER with the specified linger time.
	 *
	 * @param on boolean
	 * @param linger int
	 *
	 */
	protected void setSoLinger(boolean on, int linger) throws CommException
	{
		// Has no effect here...
	}

	/**
	 *
	 * Returns setting for SO_LINGER.
	 *
	 * @return int
	 *
	 */
	protected int getSoLinger() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot getSoLinger() from server socket");
		throw e;
	}

	/**
	 *
	 * Returns the address to which the server socket is bound to.
	 *
	 * @return InetAddress: the address the server socket is bound to.
	 *
	 */
	protected InetAddress getInetAddress() throws CommException
	{
		// Returns null while the server socket is not bound.
		return getServerSocket().getInetAddress();
	}

	/**
	 *
	 * Not supported by server sockets, always fails.
	 *
	 * @return int
	 *
	 */
	protected int getPort() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Cannot getPort() from server socket");
		throw e;
	}

	/**
	 *
	 * Returns the local port to which the server socket is bound to.
	 *
	 * @return the port of the server socket
	 *
	 */
	protected int getLocalPort() throws CommException
	{
		// Returns -1 while the server socket is not bound.
		return getServerSocket().getLocalPort();
	}
}
