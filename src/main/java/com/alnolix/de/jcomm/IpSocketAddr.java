package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * An IP socket address (host and port) of a protocol; base of {@link TcpSocketAddr} and
 * {@link UdpSocketAddr}, which make the socket descriptors of their protocol.
 */
public abstract class IpSocketAddr
{
  private InetSocketAddress address_;
  private String name_;

  /**
   * @param   theHost host name or address; null or empty for any local address
   * @param   theService port number; null or empty for any port
   * @param   theProtocol "tcp" or "udp"
   * @throws  InvalidValueException if the host is unknown or the port is no port number
   */
  public IpSocketAddr(String theHost, String theService, String theProtocol)
  throws InvalidValueException
  {
    int port = 0;
    if (theService != null && theService.length() > 0) {
      try {
        port = Integer.parseInt(theService);
      } catch (NumberFormatException e) {
        throw new InvalidValueException(theProtocol + " port", theService);
      }
      if (port < 0 || port > 0xFFFF) {
        throw new InvalidValueException(theProtocol + " port", theService);
      }
    }
    boolean anyHost = theHost == null || theHost.length() == 0;
    try {
      address_ = anyHost ? new InetSocketAddress(port)
                         : new InetSocketAddress(InetAddress.getByName(theHost), port);
    } catch (UnknownHostException e) {
      throw new InvalidValueException(theProtocol + " host", theHost);
    }
    name_ = theProtocol + ":" + (anyHost ? "*" : theHost) + ":" + port;
  }

  public String getName()
  {
    return name_;
  }

  public InetSocketAddress getSocketAddress()
  {
    return address_;
  }

  /**
   * Makes a socket descriptor of the protocol.
   */
  public abstract SocketDescriptor create_descriptor(boolean useProxy) throws CommException;

  /**
   * Takes the connection that a listening descriptor has received.
   */
  protected abstract SocketDescriptor getConnection(SocketDescriptor fileDescriptor) throws CommException;

  /**
   * The address of the peer of a connected descriptor.
   */
  protected abstract IpSocketAddr getPeerSocket(SocketDescriptor fileDescriptor) throws CommException;
}
