package com.alnolix.de.jcomm;

/**
 * Parameters common to the IP connectors: active (connects to the peer) or passive (waits
 * for it), and whether a passive socket may reuse its address.
 */
public class IpParameters
{
  protected boolean active_;
  protected boolean reuseAddress_;

  public IpParameters(boolean active, boolean reuseAddress)
  {
    active_ = active;
    reuseAddress_ = reuseAddress;
  }

  public boolean getActive()
  {
    return active_;
  }

  public boolean getReuseAddress()
  {
    return reuseAddress_;
  }
}
