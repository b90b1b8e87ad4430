package com.alnolix.de.jcomm;

/**
 * Parameters of the TCP connector and its connections: the socket options.
 */
public class TcpParameters extends IpParameters
{
  protected boolean keepAlive_;
  protected boolean oobInline_;
  protected int linger_;

  /**
   * @param active connect to the peer (true) or wait for it (false)
   * @param reuseAddress SO_REUSEADDR of the listening socket
   * @param keepAlive SO_KEEPALIVE
   * @param oobInline SO_OOBINLINE
   * @param linger SO_LINGER in seconds, 0 for off
   */
  public TcpParameters(boolean active, boolean reuseAddress, boolean keepAlive,
                       boolean oobInline, int linger)
  {
    super(active, reuseAddress);
    keepAlive_ = keepAlive;
    oobInline_ = oobInline;
    linger_ = linger;
  }

  /** Sets the options on a connected socket. */
  void applyTo(SocketDescriptor fd) throws CommException
  {
    fd.setKeepAlive(keepAlive_);
    fd.setOOBInline(oobInline_);
    fd.setSoLinger(linger_ > 0, linger_);
  }
}
