/*
 * Android PCL binding that asks the bound service for its server status on every connection check.
 * The service fills a one-byte status, and the terminal counts as connected only when that byte
 * equals PCL_CONNECTED. If the query fails, the method returns false and connected stays false as
 * the parent set it.
 */
package com.alnolix.fr.jc3api.pclapi;

import android.content.Context;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

public class PclApiInterfaceAndroidPolling extends PclApiInterfaceAndroid {

	// PCL connected state
	protected static final byte PCL_CONNECTED = 0x10;

	public PclApiInterfaceAndroidPolling(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context, int teliumTcpPort) {
		
		super(callbacks, params, logger, context, teliumTcpPort);
	}

	// PCL interface implementation
	protected boolean isPclServiceConnected(boolean[] connected) {
		
		final byte[] pclConnected = new byte[1];
		// pclServiceLib_ is non-null here because the parent calls this only after
		// onServiceConnected has stored the service.
		boolean pclStatus = pclServiceLib_.serverStatus(pclConnected);
		if (pclStatus) {
			connected[0] = (pclConnected[0] == PCL_CONNECTED);
			logger_.info("PCL server status OK, result : 0x" + LogUtil.getByteToHexStr(pclConnected[0]) + " (terminal " + (connected[0] ? "connected" : "disconnected") + ")");
		} else {
			logger_.warn("PCL server status KO");
		}
		
		return pclStatus;
	}
}
