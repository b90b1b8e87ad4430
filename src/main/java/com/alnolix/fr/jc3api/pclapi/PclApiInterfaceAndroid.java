package com.alnolix.fr.jc3api.pclapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.pclservice.PclService;

import org.apache.log4j.Logger;

/**
 * Android access to PCL through a bound PclService. Subclasses decide how the connection state is
 * read.
 */
public abstract class PclApiInterfaceAndroid extends PclApiInterface {

	class PclServiceConnection implements ServiceConnection {
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			logger_.info("PCL service connected");
			// The cast assumes the bound service is the in-process PclService.
			PclService.LocalBinder binder = (PclService.LocalBinder) service;
			pclServiceLib_ = binder.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// Cleared so the status check reports "not yet connected" instead of calling a
			// disconnected service. pclServiceConnection_ stays set, so start does not rebind.
			pclServiceLib_ = null;
			logger_.info("PCL service disconnected");
		}
	};

	// Context object
	protected Context context_;
	
	// TCP port of Telium HTR server
	protected int teliumTcpPort_;

	// PCL service connection object
	protected PclServiceConnection pclServiceConnection_;
	// PCL Service lib object
	protected PclService pclServiceLib_;
	
	// PCL dynamic bridge state
	protected boolean dynamicBridgeConfigured_;

	public PclApiInterfaceAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context, int teliumTcpPort) {
		
		super(callbacks, params, logger);
		
		context_ = context;
		teliumTcpPort_ = teliumTcpPort;
		pclServiceConnection_ = null;
		pclServiceLib_ = null;
		dynamicBridgeConfigured_ = false;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceStart() {
		
		// Starts as true, so a repeated start on an existing binding reports success without
		// binding again.
		boolean pclStarted = true;
		
		// Cannot start PCL without context
		if (context_ == null) {
			pclStarted = false;
		}		
		else if (pclServiceConnection_==null) {
			
			// Connect PCL new service
			pclServiceConnection_ = new PclServiceConnection();
			Intent serviceIntent = new Intent(context_, PclService.class);

			// Specify file extras
			String pairingFile = params_.getPclPairingFile();
			// With no pairing file, the service is bound with no extras.
			if (pairingFile != null) {
				logger_.info("Binding PCL with extras !");
				logger_.info("PACKAGE_NAME : " + context_.getPackageName());
				logger_.info("FILE_NAME : " + pairingFile);
				serviceIntent.putExtra("PACKAGE_NAME", context_.getPackageName());
				serviceIntent.putExtra("FILE_NAME", pairingFile);
			}
			
			// Bind PCL
			pclStarted = context_.bindService(serviceIntent, pclServiceConnection_, Context.BIND_AUTO_CREATE);
			logger_.info("PCL bindService() status : " + pclStarted);
		}
		
		return pclStarted;
	}

	
	// PCL interface implementation
	protected boolean doPclServiceConnected(boolean[] connected) {
		
		boolean pclStatus = true;
		// Reset first so that every path except a successful query reports not connected.
		connected[0] = false;
		
		// PCL not yet bound
		if (pclServiceConnection_==null) {
			logger_.info("PCL service not yet bound");
		}
		// PCL service not yet connected (ie service bound but onServiceConnected() not yet invoked)
		else if (pclServiceLib_ == null) {
			logger_.info("PCL service not yet connected");
		}
		// PCL realm
		else {
			// Retrieve PCL server status
			pclStatus = isPclServiceConnected(connected);
			
			if (!pclStatus)
				logger_.warn("Failed to get PCL service status");
			else if (!connected[0])
				logger_.info("PCL state not yet connected, wait ...");
			else {
				// TCP port not valid
				if (teliumTcpPort_ == -1) {
					// Port -1 means unset. The status stays true and no bridge is added, so this
					// warning repeats on every check.
					logger_.warn("Unable to configure PCL bridge, TCP port is not set !");
				}
				// PCL bridge not yet configured
				else if (!dynamicBridgeConfigured_) {
					
					logger_.info("Configuring PCL to TELIUM bridge on port " + teliumTcpPort_);
					// The bridge is added at most once per binding. The flag is cleared only by
					// doPclServiceStop.
					final int ret = pclServiceLib_.addDynamicBridge(teliumTcpPort_, 0);
					// -2 (bridge already exists) is treated as success and the existing bridge is
					// reused.
					if (ret == -2) {
						
						// Reuse already configured bridge
						dynamicBridgeConfigured_ = true;
						final String message = String.format("Failed to configure PCL bridge (ret = %d) : %s", ret, "bridge already exists");
						logger_.warn(message);
						logger_.warn("Trying to reuse existing bridge on port " + teliumTcpPort_);
					}
					else if (ret == 0) {
						// Bridge configured
						dynamicBridgeConfigured_ = true;
						logger_.info("PCL bridge configured on port " + teliumTcpPort_);
					}
					else {
						// Any other code fails the check. pclServiceConnected then reports not
						// connected, so the start loop retries on the next poll.
						pclStatus = false;
						// Provides human-readable message
						String message = String.format("Failed to configure PCL bridge (ret = %d)", ret);
						// Codes not listed here keep only the numeric message.
						switch (ret) {
						case -4:
							message += " : bridge initialization failed";
							break;
						case -3:
							message += " : issue during thread creation";
							break;
						case -1:
							message += " : no more available bridges";
							break;
						}
						logger_.error(message);
					}
				}
			}	
		}
		
		// Status of PCL Service
		return pclStatus;
	}

	// PCL interface implementation
	protected boolean doPclServiceStop() {
	
		if ((context_ != null )&& (pclServiceConnection_!=null)) {
			
			// Stop service
			context_.unbindService(pclServiceConnection_);
			// Cleared so the next start binds again. pclServiceLib_ is not reset here.
			pclServiceConnection_ = null;
			
			// PCL bridge no longer configured
			dynamicBridgeConfigured_ = false;
			logger_.info("PCL service unbound");
		}

		// Always reports success, even when nothing was bound.
		return true;
	}

	// Retrieve PCL connection state (differs between event and polling interface)
	protected abstract boolean isPclServiceConnected(boolean[] connected);
}
