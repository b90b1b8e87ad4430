package com.alnolix.de.jcomm;

/**
 * This class provides the TCP access layer TcpConnection. Its operation API
 * is defined by inheritance form IpConnector.
 * @see IpConnector
 */
class TcpConnector extends IpConnector
{

  //
  // -- PUBLIC -------------------------------------------------------------
  //

  /**
   * Constructs a new Connector.
   * @param   remotesocket
   *          The address to connect to
   * @param   mysocket
   *          The local address
   * @param   tcpparams
   *          The TCP parameters
   * @throws  CommException
   *          in case of class initialization failure
   */
  public TcpConnector(
      TcpSocketAddr remotesocket, TcpSocketAddr mysocket, TcpParameters tcpparams)
  throws CommException
  {
    super(remotesocket, mysocket, tcpparams);
    this.socket_ = remotesocket;
    this.mysocket_ = mysocket;
    this.params_ = tcpparams;
    this.name_ = "TcpConnector";
    connectorLogger_.finest("TcpConnector constructed");
  }


  /**
   * Performs the necessary operations to properly destruct the Connector.
   * @throws  CommException
   *          in case of options restoration failure
   */
  public void destroy()
  throws CommException
  {
    connectorLogger_.finest("destroying TcpConnector...");
    try {
    	disconnectAll();
    } catch (CommException e) {
      connectorLogger_.fine("Exception on disconnectAll in destructor: " + e);//-//$NON-NLS-1$
    }
    connectorLogger_.finest("TcpConnector destroyed");
    super.destroy();
  }




  //
  // -- PROTECTED ----------------------------------------------------------
  //

  /**
   * Used by public IpConnector.connect(), which is used by create()
   */
  protected Connection doConnect()
  throws CommException
  {
    connectorLogger_.finest("TcpConnector doConnect(), timeout = " + getConnectTimeout() + " ms...");//-//$NON-NLS-1$//$NON-NLS-2$
    if (!getTcpParameters().getActive()) {
      /* Passive mode. Wait for incoming connections. */
      getMasterSockFd().connect(getConnectTimeout());
    }
    TcpConnection tcpconnection = new TcpConnection(
          getTcpSocket(),
          getMyTcpSocket(),
          getTcpParameters());
    try {
        tcpconnection.doConnect(getMasterSockFd(), getConnectTimeout());
    } catch (CommException exc) {
        tcpconnection.destroy();
        throw exc;
    }
    return tcpconnection;
  }


  protected void doDisconnect(Connection a_conn)
  throws CommException
  {
    // Nothing to do here.
  }


  //
  // -- DATA ---------------------------------------------------------------
  //

  /**
   * Remote socket to connect to
   */
  protected TcpSocketAddr socket_;

  protected TcpSocketAddr mysocket_;

  protected TcpParameters params_;

  /**
   * Factory product identification name
   */
  protected String name_;


public String getName() {
    return this.name_;
}

public IpParameters getIpParameters() {
    return this.params_;
}

public TcpParameters getTcpParameters() {
    return this.params_;
}

public IpSocketAddr getSocket() {
    return this.socket_;
}

public TcpSocketAddr getTcpSocket() {
    return this.socket_;
}

public IpSocketAddr getMySocket() {
    return this.mysocket_;
}

public TcpSocketAddr getMyTcpSocket() {
    return this.mysocket_;
}

}
