package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * The Udp socket address descriptor (host name and service or port number).
 * Doesn't belong to public API. Created by the IpConnector and therefore restricted
 * to the jcomm package.
 * @see IpSocketAddr
 */
class UdpSocketAddr extends IpSocketAddr
{

  //
  // -- PUBLIC -------------------------------------------------------------
  //

  /**
   * Constructs a new UdpSocketAddr.
   * @param   theHost
   *          The host particular string
   * @param   theService
   *          The service or port particular string
   * @throws  InvalidValueException
   *          in case of malformed host
   */
  public UdpSocketAddr(
      String theHost, String theService)
  throws InvalidValueException
  {
    super (theHost, theService, "udp");//-//$NON-NLS-1$
  }

  /**
   * Constructs a new UdpSocketAddr with a null service and host = ANY.
   * @throws  InvalidValueException
   *          in case of malformed host
   */
  public UdpSocketAddr()
  throws InvalidValueException
  {
    super (null, null, "udp");//-//$NON-NLS-1$
  }

  /*
   * not be used for udp
   */
  protected SocketDescriptor getConnection(SocketDescriptor fileDescriptor) throws CommException
  {
        return null;
  }
  protected IpSocketAddr getPeerSocket(SocketDescriptor fileDescriptor)
  throws CommException
  {
          try {
                  return new UdpSocketAddr(fileDescriptor.getInetAddress().getHostAddress(),
                                  Integer.toString(fileDescriptor.getPort()));
          } catch (InvalidValueException exc) {
                  exc.appendInfo("Failed to build UDP Peer Socket Address"); //$NON-NLS-1$
                  throw new CommException(exc, getName());
          }
  }

  public SocketDescriptor create_descriptor(boolean useProxy)
  throws CommException
  {
    return new SocketDescriptorDatagram();
  }

}
