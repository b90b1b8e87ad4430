package com.alnolix.de.jcomm;

/**
 * Parameters of the UDP connector: active (sends to the given peer) or passive (answers whoever
 * sent the last datagram).
 */
public class UdpParameters extends IpParameters
{
  public UdpParameters(boolean active)
  {
    super(active, true);
  }
}
