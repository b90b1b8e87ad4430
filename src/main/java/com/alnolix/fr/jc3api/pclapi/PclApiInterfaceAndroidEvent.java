/*
 * Android PCL binding that learns the terminal link state from broadcasts instead of querying the
 * service. Starting binds the service through the parent, then registers a receiver for the
 * STATE_CHANGED action that stores the latest state string. Each connection check only compares
 * that stored string with CONNECTED. Stopping unregisters the receiver and resets the state before
 * the parent unbinds the service.
 */
package com.alnolix.fr.jc3api.pclapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

public class PclApiInterfaceAndroidEvent extends PclApiInterfaceAndroid {

	class PclStateReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		
			// Each broadcast overwrites the previous state, so isPclServiceConnected only ever
			// sees the latest value.
			pclState_ = intent.getStringExtra("state");
			logger_.info("PCL state receiver received event `" + pclState_ + "'");
		}
	};	

	// PCL states
	protected static final String PCL_STATE_CONNECTED = "CONNECTED";
	protected static final String PCL_STATE_RESET = "";

	// Current PCL state
	protected String pclState_;

	// Broadcast receiver
	protected PclStateReceiver pclStateReceiver_;
	
	public PclApiInterfaceAndroidEvent(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context, int teliumTcpPort) {
		
		super(callbacks, params, logger, context, teliumTcpPort);
		
		pclState_ = PCL_STATE_RESET;
		pclStateReceiver_ = null;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceStart() {
	
		boolean pclStatus = super.doPclServiceStart();
		
		if (!pclStatus)
			return false;

		// The receiver is registered once per start/stop cycle, so repeated starts do not add
		// duplicate receivers.
		if (pclStateReceiver_==null) {
			pclStateReceiver_ = new PclStateReceiver();	
			final IntentFilter pclIntentFilter = new IntentFilter("com.alnolix.pclservice.intent.action.STATE_CHANGED");
			context_.registerReceiver(pclStateReceiver_, pclIntentFilter);	
			logger_.info("PCL state receiver registered");
		}		

		return pclStatus;
	}
	
	// Retrieve PCL connection state (differs between event and polling interface)
	protected boolean isPclServiceConnected(boolean[] connected) {
		
		// Always returns true, meaning the query itself succeeded. connected becomes true only
		// after a CONNECTED broadcast has arrived since the last reset.
		connected[0] = false;
		
		// We received callback on connection
		if (pclState_.equals(PCL_STATE_CONNECTED)) {
			logger_.info("PCL state " + pclState_);
			connected[0] = true;
		}
		
		return true;
	}
	
	// PCL interface implementation
	protected boolean doPclServiceStop() {
	
		if ((context_ != null)&& (pclStateReceiver_!=null)) {
			// Disconnect PCL broadcast receiver
			context_.unregisterReceiver(pclStateReceiver_);
			pclStateReceiver_ = null;
			// Resetting here makes a later start wait for a fresh CONNECTED broadcast instead of
			// reusing the old state.
			pclState_ = PCL_STATE_RESET;
			logger_.info("PCL state receiver unregistered");
		}
	
		// Call super
		return super.doPclServiceStop();
	}
}
