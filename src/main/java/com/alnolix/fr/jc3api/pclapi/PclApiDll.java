/*
 * JNA binding to the native PCL library, which turns its debug log on or off, starts and stops the
 * service, and reads the server status.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

public interface PclApiDll extends Library {
	
	public void  apiEnableDebugLog(boolean isDebugLog);
	public boolean apiIsDebugLogEnabled();
	
	public boolean apiPPPServerStatus(Pointer result);
	public boolean apiStartService();
	public boolean apiStopService();

}
