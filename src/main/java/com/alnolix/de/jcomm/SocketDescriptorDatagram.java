package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

/**
 * Socket descriptor for UDP communication.
 *
 */
public class SocketDescriptorDatagram extends SocketDescriptor
{
	/********************
	   *   Fields   *
	 ********************/

	/** The used & wrapped java DatagramSocket. */
	private DatagramSocket datagramSocket_;

	/** The UDP peer the java DatagramSocket is connected to, aka pseudo-connected. */
	private SocketAddress peerSocketAddress_;

	/********************************
	   *   Constructor & Destructor   *
	 ********************************/

	/**
	 *
	 * Constructor.
	 *
	 */
	public SocketDescriptorDatagram() throws CommException
	{
		super("[Datagram Socket]");

		try
		{
			// Leaving the socket unbound lets options such as SO_REUSEADDR be set before bind(),
			// because Java applies them reliably only to an unbound socket.
			datagramSocket_ = new DatagramSocket(null); // "null" creates an unbound socket
		}
		catch (IOException e)
		{
			throw new CommException(e, getName()); // should normally not occur...
		}
	}

	/*******************
	   *   Methods   *
	 *******************/

	/**
	 *
	 * Not supported by datagram sockets, always fails.
	 *
	 * @return never returns normally
	 *
	 */
	protected SocketDescriptor accept() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Datagram socket cannot accept()");
		throw e;
	}

	/**
	 *
	 * Binds to a local address.
	 *
	 * @param endpoint The local address to bind to.
	 *
	 */
	protected void bind(SocketAddress endpoint) throws CommException
	{
		try
		{
			datagramSocket_.bind(endpoint);
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 *
	 * Pseudo-"connects" to a remote address, i.e. the JVM will only accept
	 * to sends to the given address.
	 *
	 * @param endpoint The peer to be (pseudo-)connected to.
	 * @param timeout The connection timeout.
	 *
	 */
	protected void connect(SocketAddress endpoint, long timeout) throws CommException
	{
		if (endpoint == null)
		{
			InvalidValueException e = new InvalidValueException("SocketAddress endpoint", "null");
			throw new CommException(e, getName());
		}

		getLogger().finest("Pseudo UDP connect() to remote host '" + endpoint + "'");

		try
		{
			// Once connected, receive() only takes datagrams from this endpoint, and send()
			// rejects packets addressed anywhere else.
			datagramSocket_.connect(endpoint);
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}

		// The peer is recorded only after connect() succeeds, so a failed connect leaves the
		// previous peer in place.
		peerSocketAddress_ = endpoint;
	}

	/**
	 *
	 * Tries to read a datagram till a timeout occurs.
	 *
	 * @param buffer The buffer where to store the datagram.
	 * @param offset The index of the first byte filled.
	 * @param length The maximum number of bytes to read.
	 * @param initialTimeout The initial read timeout in ms (first read).
	 * @param maxTimeout The timeout value in ms for all subsequent reads.
	 *
	 * @return the number of bytes read
	 *
	 */
	protected int read(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		// Zero is rejected because an empty buffer would make a received datagram report 0 bytes,
		// the same value a timeout returns.
		if (length == 0)
		{
			InvalidValueException e = new InvalidValueException("buffer length", "0");
			throw new CommException(e, getName());
		}

		int readBytes = 0;

		// Timeouts' management
		ConnectionTimeoutsAuto timeouts = new ConnectionTimeoutsAuto(initialTimeout, maxTimeout);

		try
		{
			DatagramPacket p = new DatagramPacket(buffer, offset, length);
			// setSoTimeout takes an int in ms, and 0 means wait with no limit. Only one receive()
			// is made, so only the timeout current at the start applies.
			datagramSocket_.setSoTimeout(longToIntTimeout(timeouts.getCurrentTimeout()));
			// A datagram longer than length is truncated and its extra bytes are lost. getLength()
			// gives the bytes actually stored, at most length.
			datagramSocket_.receive(p);
			readBytes += p.getLength();

			// The sender of the received datagram becomes the current peer
			peerSocketAddress_ = p.getSocketAddress();
		}
		catch (PortUnreachableException e)
		{
			// PortUnreachableException is a SocketException subclass, so its catch has to come
			// before the general SocketException one.
			throw new CommException(e, getName());
		}
		catch (SocketTimeoutException e)
		{
			// Nothing received
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}
		catch (IOException e) // should normally not occur...
		{
			throw new CommException(e, getName());
		}

		// Returns 0 when the timeout expires with nothing received, and the received byte count
		// otherwise.
		return readBytes;
	}

	/**
	 *
	 * Writes to a remote host.
	 *
	 * @param buffer The buffer containing the datagram to write
	 * @param offset The index of the first byte from which data is taken
	 * @param length The number of bytes from which data is taken
	 * @param initialTimeout The initial write timeout in milliseconds
	 * @param maxTimeout The timeout value in milliseconds for all subsequent writes
	 *
	 * @return the number of written bytes
	 *
	 */
	protected int write(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		if (length == 0)
		{
			InvalidValueException e = new InvalidValueException("buffer length", "0");
			throw new CommException(e, getName());
		}

		// The peer comes from connect() or from the sender of an earlier read(). Before either of
		// these, there is nowhere to send.
		if (peerSocketAddress_ == null)
		{
			CommInternalException e = new CommInternalException("UDP cannot write, peer socket address unknown");
			throw new CommException(e, getName());
		}

		int writtenBytes = 0;

		try
		{
			// On a connected socket, receive() only accepts the connected peer. peerSocketAddress_
			// therefore stays equal to it, and send() accepts this address.
			DatagramPacket p = new DatagramPacket(buffer, offset, length, peerSocketAddress_);
			datagramSocket_.send(p);
			// A UDP send either puts the whole packet out or throws, so the count is either length
			// or 0.
			writtenBytes+=p.getLength();
		}
		catch (PortUnreachableException e)
		{
			throw new CommException(e, getName());
		}
		catch (SocketTimeoutException e)
		{
			// Nothing sent
		}
		catch (java.net.SocketException e)
		{
			throw new CommException(e, getName());
		}
		catch (IOException e) // should normally not occur...
		{
			throw new CommException(e, getName());
		}

		return writtenBytes;
	}

	/**
	 *
	 * Causes to immediately close down the I/O without waiting for pending
	 * data to be transmitted.
	 *
	 */
	protected void shutdown() throws CommException
	{
		// Has no effect here...
	}

	/**
	 *
	 * Closes the socket.
	 *
	 */
	protected void close() throws CommException
	{
		datagramSocket_.close();
		getLogger().finest("close() Ok");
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
			datagramSocket_.setReuseAddress(enable);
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
			return datagramSocket_.getReuseAddress();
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
		e.appendInfo("Cannot getKeepAlive() from datagram socket");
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
		e.appendInfo("Cannot getOOBInline() from datagram socket");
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
		e.appendInfo("Cannot getSoLinger() from datagram socket");
		throw e;
	}

	/**
	 *
	 * Returns the address of the (pseudo-)connected UDP peer.
	 *
	 * @return InetAddress: the peer address.
	 *
	 */
	protected InetAddress getInetAddress() throws CommException
	{
		// Returns null while the socket is not connected. The fallback is then the sender of the
		// last datagram read.
		InetAddress a = datagramSocket_.getInetAddress();

		if (a == null)
		{
			if (peerSocketAddress_ != null)
			{
				if (peerSocketAddress_ instanceof InetSocketAddress)
				{
					a = ((InetSocketAddress) peerSocketAddress_).getAddress();
				}
			}
		}

		if (a == null)
		{
			CommException e = new CommInternalException(getName());
			e.appendInfo("UDP, cannot return peer address, not yet known");
			throw e;
		}

		return a;
	}

	/**
	 *
	 * Returns the port of the (pseudo-)connected UDP peer.
	 *
	 * @return int
	 *
	 */
	protected int getPort() throws CommException
	{
		// Returns -1 while the socket is not connected. The fallback is then the port of the last
		// datagram's sender.
		int p = datagramSocket_.getPort();

		if (p == -1)
		{
			if (peerSocketAddress_ != null)
			{
				if (peerSocketAddress_ instanceof InetSocketAddress)
				{
					p = ((InetSocketAddress) peerSocketAddress_).getPort();
				}
			}
		}

		if (p == -1)
		{
			CommException e = new CommInternalException(getName());
			e.appendInfo("UDP, cannot return peer port, not yet known");
			throw e;
		}

		return p;
	}

	/**
	 *
	 * Returns the local port to which the (pseudo) UDP protocol is bound to.
	 *
	 * @return the local port to which the socket is bound
	 *
	 */
	protected int getLocalPort() throws CommException
	{
		// Returns 0 while unbound and -1 once closed. It never throws.
		return datagramSocket_.getLocalPort();
	}
}
