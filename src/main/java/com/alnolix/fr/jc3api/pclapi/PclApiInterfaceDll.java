/*
 * Desktop PCL binding that drives the native PCL library through JNA. The library is loaded on the
 * first start, status or stop call and kept in a static field, so every instance shares it. Each
 * operation runs under a lock on the instance and returns the native call's boolean. Connection
 * checks pass a one-byte native buffer that the library fills with the terminal state.
 */
package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import org.apache.log4j.Logger;

public class PclApiInterfaceDll extends PclApiInterface {
	
	// PCL connected state
	protected static final byte PCL_CONNECTED = 0x01;

	// Direct DLL object
	protected static PclApiDll pclApiDll_ = null;
	
	public PclApiInterfaceDll(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
	
		super(callbacks, params, logger);
	}
	
	/**
	 * Loads the library only while the static field is null, using the configured path and
	 * component name. It then sets the native debug log to match the configuration and logs the
	 * state the library reports back.
	 */
	protected PclApiDll getInstance() {
		
		if (pclApiDll_ == null) {
			// PCL dll path
			String path = params_.getPclDllPath();
			logger_.info("PCL dll path `" + path + "', PCL dll component `" + params_.getPclDllComponent() + "', CWD `" + CWD + "'");
			// Set before loading because JNA searches jna.library.path for the component when
			// loadLibrary runs.
			System.setProperty("jna.library.path", path);
			// Load DLL
			pclApiDll_ = (PclApiDll) Native.loadLibrary(params_.getPclDllComponent(), PclApiDll.class);

			// Manage log state
			boolean pclLogEnabled = params_.isPclLogEnabled();
			final boolean pclLogEnabledState = pclApiDll_.apiIsDebugLogEnabled();
			// The flag is written only when it differs, so a setting that already matches is left
			// alone.
			if (pclLogEnabledState != pclLogEnabled) {
    			pclApiDll_.apiEnableDebugLog(pclLogEnabled);
			}
			
			// Display PCL log state
			final boolean pclLogState = pclApiDll_.apiIsDebugLogEnabled();
			logger_.info("PCL log enabled : " + pclLogState);
		}
		
		return pclApiDll_;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceStart() {
		// Mutex access (avoid multiple simulataneous starts)
		synchronized (this) {
			// Serialises start, status and stop calls made through this instance.
			return doPclServiceStartPriv();
		}
	}
	private boolean doPclServiceStartPriv() {
		// Start PCL
		final boolean pclStarted = getInstance().apiStartService();
		logger_.info("apiStartService() status : " + pclStarted);
	
		return pclStarted;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceConnected(boolean[] connected) {
		// Mutex access
		synchronized (this) {
			return doPclServiceConnectedPriv(connected);
		}
	}
	private boolean doPclServiceConnectedPriv(boolean[] connected) {
		// Native buffer receiving the PCL connection state with the terminal
		final int byteSize = Native.getNativeSize(Byte.TYPE);
		// Holds one native byte, sized through JNA to match the native byte width. JNA frees it
		// when the Memory object is garbage-collected.
		final Pointer isConnected = new Memory(1 * byteSize);
		// Check if PCL connected
		final boolean pclConnected = getInstance().apiPPPServerStatus(isConnected);

		// Error management
		if (pclConnected) {
			final byte state = isConnected.getByte(0);
			// The state byte is read only after a successful call. On failure connected keeps the
			// false value the caller allocated, and the false return makes pclServiceConnected
			// report disconnected.
			connected[0] = (state == PCL_CONNECTED);
			logger_.debug("apiPPPServerStatus() OK, result : 0x" + LogUtil.getByteToHexStr(state) + " (terminal " + (connected[0] ? "connected" : "disconnected") + ")");
		} else
			logger_.warn("apiPPPServerStatus() status KO");

		return pclConnected;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceStop() {
		// Mutex access
		synchronized (this) {
			return doPclServiceStopPriv();
		}
	}
	private boolean doPclServiceStopPriv() {
		// Stop DLL
		final boolean pclStopped = getInstance().apiStopService();
		logger_.info("apiStopService() status : " + pclStopped);

		return pclStopped;
	}
}
