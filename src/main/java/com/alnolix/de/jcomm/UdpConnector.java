package com.alnolix.de.jcomm;

import java.util.logging.Logger;

/**
 * This class provides the Udp access layer UdpConnection. Its operation API
 * is defined by inheritance form IpConnector.
 * @see IpConnector
 */
class UdpConnector extends IpConnector {

  //
  // -- PUBLIC -------------------------------------------------------------
  //

  /**
   * Constructs a new UdpConnector.
   * @param   theSocket
   *          The socket address to connect to
   * @param   theMySocket
   *          The local socket address
   * @param   params
   *          The UDP parameters
   * @throws  CommException
   *          in case of class initialization failure
   */
  public UdpConnector(
      UdpSocketAddr theSocket, UdpSocketAddr theMySocket, UdpParameters params)
  throws CommException
  {
    super(theSocket, theMySocket, params);
    socket_ =theSocket;
    mysocket_ =theMySocket;
    this.params_ = params;
    name_ = "UdpConnector";//-//$NON-NLS-1$
    Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("UdpConnector constructed");//-//$NON-NLS-1$
  }


  /**
   * Performs the necessary operations to properly destruct the Connector.
   * @throws  CommException
   *          in case of options restoration failure
   */
  public void destroy()
  throws CommException
  {
    ctrlLogger_.finest("~UdpConnector...");//-//$NON-NLS-1$
    connectorLogger_.finer("shutting down UdpConnector.");//-//$NON-NLS-1$
    try {
      disconnectAll();
    } catch (CommException e) {
      connectorLogger_.fine(
             "Exception on disconnectAll in destructor: " + e);//-//$NON-NLS-1$
    }
    connectorLogger_.finest("UdpConnector DESTROY.");//-//$NON-NLS-1$
    ctrlLogger_.finest("UdpConnector destroyed");//-//$NON-NLS-1$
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
    connectorLogger_.finest(
            "UdpConnector::doConnect(), timeout = " + getConnectTimeout() + " ms"); //$NON-NLS-1$//$NON-NLS-2$
    UdpConnection udpconnection;
    connectorLogger_.finest("Creating UdpConnection...");//-//$NON-NLS-1$
    udpconnection = new UdpConnection(
          getUdpSocket(),
          getMyUdpSocket(),
          getUdpParameters());
    try {
        udpconnection.doConnect(getMasterSockFd(), getConnectTimeout());
    } catch (CommException exc) {
        udpconnection.destroy();
        throw exc;
    }
    return udpconnection;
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
  protected UdpSocketAddr socket_;

  protected UdpSocketAddr mysocket_;

  protected UdpParameters params_;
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

public UdpParameters getUdpParameters() {
    return this.params_;
}

public IpSocketAddr getSocket() {
    return this.socket_;
}

public UdpSocketAddr getUdpSocket() {
    return this.socket_;
}

public IpSocketAddr getMySocket() {
    return this.mysocket_;
}

public UdpSocketAddr getMyUdpSocket() {
    return this.mysocket_;
}

}
