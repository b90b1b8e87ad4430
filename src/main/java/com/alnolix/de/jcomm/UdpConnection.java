package com.alnolix.de.jcomm;

/**
 * A UDP connection, made by {@link UdpConnector}. It uses the connector's datagram socket:
 * active, it is (pseudo-)connected to the peer; passive, it answers the sender of the last
 * datagram read. Each read returns at most one datagram.
 */
public class UdpConnection extends ConcreteConnectionBase
{
  protected UdpSocketAddr socket_;
  protected UdpSocketAddr mysocket_;
  protected UdpParameters params_;
  /** the connector's datagram socket, set by doConnect */
  protected SocketDescriptor sockFd_;
  protected String name_;

  public UdpConnection(UdpSocketAddr remotesocket, UdpSocketAddr mysocket, UdpParameters udpparams)
  throws CommException
  {
    super(60 * 1000, 6 * 1000, 60 * 1000, 6 * 1000, "com.alnolix.de.jcomm.io.udp");
    socket_ = remotesocket;
    mysocket_ = mysocket;
    params_ = udpparams;
    sockFd_ = null;
    name_ = "UdpConnection(" + remotesocket.getName() + ")";
  }

  /**
   * @param masterFd the connector's datagram socket
   * @param timeout connect timeout in ms
   */
  public void doConnect(SocketDescriptor masterFd, long timeout)
  throws CommException
  {
    if (params_.getActive()) {
      masterFd.connect(socket_.getSocketAddress(), timeout);
    }
    sockFd_ = masterFd;
  }

  public String getName()
  {
    return name_;
  }

  public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                             StringBuffer remoteaddr, StringBuffer extrainfo)
  throws CommException
  {
    type.replace(0, type.length(), "udp");
    localaddr.replace(0, localaddr.length(), mysocket_.getName());
    remoteaddr.replace(0, remoteaddr.length(), socket_.getName());
  }

  protected int doConcreteRead(byte[] buffer, int length)
  throws CommException
  {
    return sockFd_.read(buffer, 0, length, getReadTimeouts().getCurrentTimeout(), getByteReadTimeout());
  }

  protected int doConcreteWrite(byte[] buffer)
  throws CommException
  {
    return sockFd_.write(buffer, 0, buffer.length, getWriteTimeouts().getCurrentTimeout(), getByteWriteTimeout());
  }
}
