package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Socket descriptor for TCP streams: a socket connected to a peer, or accepted by a
 * {@link SocketDescriptorServer}.
 */
public class SocketDescriptorClient extends SocketDescriptor
{
	/** The wrapped java Socket. */
	protected Socket socket_;

	/**
	 * Creates an unconnected socket.
	 */
	public SocketDescriptorClient() throws CommException
	{
		this(new Socket());
	}

	/**
	 * Wraps a socket (accepted, or layered as by SSL).
	 */
	public SocketDescriptorClient(Socket socket) throws CommException
	{
		super("[Client Socket]");
		socket_ = socket;
	}

	protected Socket getSocket()
	{
		return socket_;
	}

	/**
	 * Not supported by client sockets, always fails.
	 */
	protected SocketDescriptor accept() throws CommException
	{
		CommException e = new CommException(getName());
		e.appendInfo("Client socket cannot accept()");
		throw e;
	}

	protected void bind(SocketAddress endpoint) throws CommException
	{
		try
		{
			socket_.bind(endpoint);
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 * Connects to the peer within the timeout.
	 */
	protected void connect(SocketAddress endpoint, long timeout) throws CommException
	{
		if (endpoint == null)
		{
			InvalidValueException e = new InvalidValueException("SocketAddress endpoint", "null");
			throw new CommException(e, getName());
		}
		getLogger().finest("Connecting to '" + endpoint + "' for " + timeout + " ms...");
		try
		{
			socket_.connect(endpoint, longToIntTimeout(timeout));
		}
		catch (SocketTimeoutException e)
		{
			CommException ex = new ConnectTimeoutException(e, getName());
			ex.appendInfo("Timeout " + timeout + " ms");
			throw ex;
		}
		catch (ConnectException e)
		{
			throw new ConnectionRefusedException(e, getName());
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 * Reads until length bytes are there or the timeouts run out.
	 *
	 * @param initialTimeout total timeout in ms
	 * @param maxTimeout intercharacter timeout in ms
	 * @return the number of bytes read, 0 on timeout
	 * @throws ConnectionClosedByPeerException if the peer closed before any byte was read
	 * (bytes read before the close are returned first)
	 */
	protected int read(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		ConnectionTimeoutsAuto timeouts = new ConnectionTimeoutsAuto(initialTimeout, maxTimeout);
		int pos = 0;
		try
		{
			InputStream in = socket_.getInputStream();
			while (pos < length)
			{
				int count;
				socket_.setSoTimeout(longToIntTimeout(timeouts.getCurrentTimeout()));
				try
				{
					count = in.read(buffer, offset + pos, length - pos);
				}
				catch (SocketTimeoutException e)
				{
					count = 0;
				}
				if (count < 0)
				{
					if (pos > 0)
					{
						break; // the next read sees the end again
					}
					CommException e = new ConnectionClosedByPeerException(getName());
					e.appendInfo("read() = -1");
					throw e;
				}
				pos += count;
				timeouts.updateCurrentTimeout(count > 0);
				if (timeouts.isTimedout())
				{
					break;
				}
			}
		}
		catch (SocketException e)
		{
			throw new ConnectionAbortedByPeerException(e, getName());
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
		return pos;
	}

	/**
	 * Writes the bytes in one go; java sockets have no write timeout.
	 */
	protected int write(byte[] buffer, int offset, int length, long initialTimeout, long maxTimeout) throws CommException
	{
		try
		{
			OutputStream out = socket_.getOutputStream();
			out.write(buffer, offset, length);
			out.flush();
		}
		catch (SocketException e)
		{
			throw new ConnectionClosedByPeerException(e, getName());
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
		return length;
	}

	protected void close() throws CommException
	{
		try
		{
			socket_.close();
			getLogger().finest("close() Ok");
		}
		catch (IOException e)
		{
			throw new CommException(e, getName());
		}
	}

	protected void setReuseAddress(boolean enable) throws CommException
	{
		try
		{
			socket_.setReuseAddress(enable);
		}
		catch (SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	protected void setKeepAlive(boolean enable) throws CommException
	{
		try
		{
			socket_.setKeepAlive(enable);
		}
		catch (SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	protected void setOOBInline(boolean oobinline) throws CommException
	{
		try
		{
			socket_.setOOBInline(oobinline);
		}
		catch (SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	protected void setSoLinger(boolean on, int linger) throws CommException
	{
		try
		{
			socket_.setSoLinger(on, linger);
		}
		catch (SocketException e)
		{
			throw new CommException(e, getName());
		}
	}

	/**
	 * @return the address of the peer
	 */
	protected InetAddress getInetAddress() throws CommException
	{
		return socket_.getInetAddress();
	}

	/**
	 * @return the port of the peer
	 */
	protected int getPort() throws CommException
	{
		return socket_.getPort();
	}
}
