package com.alnolix.de.jcomm;

/**
 * A TCP connection, made by {@link TcpConnector}: connected to the peer when active, accepted
 * from the connector's listening socket when passive.
 */
public class TcpConnection extends ConcreteConnectionBase
{
  protected TcpSocketAddr socket_;
  protected TcpSocketAddr mysocket_;
  protected TcpParameters params_;
  /** the socket of this connection, set by doConnect */
  protected SocketDescriptor mySockFd_;
  protected String name_;

  /**
   * @param   remotesocket the address to connect to
   * @param   mysocket the local address
   * @param   tcpparams active or passive, and the socket options
   */
  public TcpConnection(TcpSocketAddr remotesocket, TcpSocketAddr mysocket, TcpParameters tcpparams)
  throws CommException
  {
    super(60 * 1000, 6 * 1000, 60 * 1000, 6 * 1000, "com.alnolix.de.jcomm.io.tcp");
    socket_ = remotesocket;
    mysocket_ = mysocket;
    params_ = tcpparams;
    mySockFd_ = null;
    name_ = "TcpConnection(" + remotesocket.getName() + ")";
  }

  /**
   * Connects to the peer (active), or takes the connection the listening socket has accepted
   * (passive).
   *
   * @param masterFd the connector's master socket descriptor
   * @param timeout connect timeout in ms
   */
  public void doConnect(SocketDescriptor masterFd, long timeout)
  throws CommException
  {
    SocketDescriptor fd;
    if (params_.getActive()) {
      fd = mysocket_.create_descriptor(true);
      try {
        fd.connect(socket_.getSocketAddress(), timeout);
      } catch (CommException e) {
        fd.close();
        throw e;
      }
    } else {
      fd = socket_.getConnection(masterFd);
    }
    mySockFd_ = fd;
    params_.applyTo(fd);
    name_ = "TcpConnection(" + socket_.getPeerSocket(fd).getName() + ")";
  }

  public SocketDescriptor getMySockFd()
  {
    return mySockFd_;
  }

  public String getName()
  {
    return name_;
  }

  public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                             StringBuffer remoteaddr, StringBuffer extrainfo)
  throws CommException
  {
    type.replace(0, type.length(), "tcp");
    localaddr.replace(0, localaddr.length(), mysocket_.getName());
    remoteaddr.replace(0, remoteaddr.length(),
                       (mySockFd_ != null) ? socket_.getPeerSocket(mySockFd_).getName() : socket_.getName());
  }

  protected int doConcreteRead(byte[] buffer, int length)
  throws CommException
  {
    return mySockFd_.read(buffer, 0, length, getReadTimeouts().getCurrentTimeout(), getByteReadTimeout());
  }

  protected int doConcreteWrite(byte[] buffer)
  throws CommException
  {
    return mySockFd_.write(buffer, 0, buffer.length, getWriteTimeouts().getCurrentTimeout(), getByteWriteTimeout());
  }

  /**
   * Closes the socket.
   */
  public void destroy()
  throws CommException
  {
    try {
      if (mySockFd_ != null) {
        mySockFd_.close();
      }
    } finally {
      super.destroy();
    }
  }
}
