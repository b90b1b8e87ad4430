package com.alnolix.de.jcomm;

/**
 * Network type, local and remote address and extra information of a connector, as filled in
 * by {@link Connector#getNetworkInfo(NetworkInfo)}.
 */
public class NetworkInfo {
    public String type_ = "";
    public String localAddr_ = "";
    public String remoteAddr_ = "";
    public String extraInfo_ = "";
}
