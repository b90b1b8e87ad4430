package com.alnolix.de.jcomm;

/**
 * Base of the TCP and UDP connectors. It owns the master socket descriptor: the listening
 * socket of a passive TCP connector, the socket of a UDP connector; it is made on first use
 * and closed by destroy.
 */
abstract class IpConnector extends Connector
{
  private SocketDescriptor masterSockFd_;

  /**
   * @param   remotesocket the address to connect to (any address if passive)
   * @param   mysocket the local address (the one to listen on if passive)
   * @param   ipparams active or passive, and the socket options
   */
  protected IpConnector(IpSocketAddr remotesocket, IpSocketAddr mysocket, IpParameters ipparams)
  throws CommException
  {
    super(0xffffffffL); // 0xffffffff = infinite timeout
    connectorLogger_.finest("IpConnector " + mysocket.getName()
                            + (ipparams.getActive() ? " -> " : " <- ") + remotesocket.getName());
    masterSockFd_ = null;
  }

  public abstract IpParameters getIpParameters();

  public abstract IpSocketAddr getSocket();

  public abstract IpSocketAddr getMySocket();

  /**
   * The master socket descriptor, made by the local address; a passive one is bound to it.
   */
  protected synchronized SocketDescriptor getMasterSockFd()
  throws CommException
  {
    if (masterSockFd_ == null) {
      SocketDescriptor fd = getMySocket().create_descriptor(getIpParameters().getActive());
      if (!getIpParameters().getActive()) {
        try {
          fd.setReuseAddress(getIpParameters().getReuseAddress());
          fd.bind(getMySocket().getSocketAddress());
        } catch (CommException e) {
          fd.close();
          throw e;
        }
      }
      masterSockFd_ = fd;
    }
    return masterSockFd_;
  }

  public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                             StringBuffer remoteaddr, StringBuffer extrainfo)
  throws CommException
  {
    String local = getMySocket().getName();
    type.replace(0, type.length(), local.substring(0, local.indexOf(':')));
    localaddr.replace(0, localaddr.length(), local);
    remoteaddr.replace(0, remoteaddr.length(), getSocket().getName());
  }

  /**
   * Closes the master socket descriptor. The subclass disconnects its connections first.
   */
  public void destroy()
  throws CommException
  {
    try {
      if (masterSockFd_ != null) {
        masterSockFd_.close();
      }
    } finally {
      super.destroy();
    }
  }
}
