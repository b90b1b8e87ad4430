package com.alnolix.de.jcomm;

import com.alnolix.de.jbase.InvalidValueException;

/**
 * The TCP socket address descriptor (host name and service or port number).
 *
 */
public class TcpSocketAddr extends IpSocketAddr {

  /**
   * Constructs a new TcpSocketAddr.
   * @param   theHost
   *          The host particular string
   * @param   theService
   *          The service or port particular string
   * @throws  InvalidValueException
   *          in case of malformed host
   */
  public TcpSocketAddr(
      String theHost, String theService)
  throws InvalidValueException
  {
    super (theHost, theService, "tcp");//-//$NON-NLS-1$
  }

  /**
   * Constructs a new TcpSocketAddr with a null service and host = ANY.
   * @throws  InvalidValueException
   *          in case of malformed host
   */
  public TcpSocketAddr()
  throws InvalidValueException
  {
    super (null, null, "tcp");//-//$NON-NLS-1$
  }

  public SocketDescriptor create_descriptor(boolean useProxy)
  throws CommException
  {
          if(useProxy) {
                  return new SocketDescriptorClient();
          } else {
                  return new SocketDescriptorServer();
          }
  }

  protected SocketDescriptor getConnection(SocketDescriptor fileDescriptor)
  throws CommException
  {
          SocketDescriptor retValue = null;
          retValue = fileDescriptor.accept();
          if(retValue == null)
          {
            CommException excep =  new CommException(getName());
            excep.appendInfo("accept() returned null pointer");//-//$NON-NLS-1$
            throw excep;
          }
          return retValue;
  }

  protected IpSocketAddr getPeerSocket(SocketDescriptor fileDescriptor)
  throws CommException
  {
          try {
                  return new TcpSocketAddr(
                          fileDescriptor.getInetAddress().getHostAddress(),
                          Integer.toString(fileDescriptor.getPort()));
          } catch (InvalidValueException exc) {
                  exc.appendInfo("Failed to build TCP Peer Socket Address");//-//$NON-NLS-1$
                  throw new CommException(exc, getName());
          }
  }

}
