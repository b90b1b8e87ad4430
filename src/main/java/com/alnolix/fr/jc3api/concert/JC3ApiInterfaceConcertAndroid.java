/*
 * Android variant of the Concert interface that keeps a Context and uses it to build its logger
 * and its PCL interface.
 */
package com.alnolix.fr.jc3api.concert;

import android.content.Context;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtilsAndroid;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroid;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidEvent;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidPolling;

import java.io.IOException;

import org.apache.log4j.Logger;

public class JC3ApiInterfaceConcertAndroid extends JC3ApiInterfaceConcert {
	
	protected Context context_;
	
	public JC3ApiInterfaceConcertAndroid(JC3ApiInterface.JC3ApiCallbacks callback, JC3ApiParams params, Logger logger, Context context) {
		super(callback, params, logger);
		this.context_ = context;
	}
	
	public JC3ApiInterfaceConcertAndroid(JC3ApiInterface.JC3ApiCallbacks callback, JC3ApiParams params, Context context) throws IOException {
		// This constructor gets its logger from JC3ApiUtilsAndroid using the context and params,
		// and it declares IOException for that step.
		this(callback, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params), context);
	}
	
	@Override
	public PclApiInterface getPclApiInterface() {
		PclApiInterfaceAndroid pclApiIf = null;
		
		int portNumber = params_.getConcertTcpPort();
		String pclConnectMethod = params_.getPclConnectMethod();
		logger_.info("PCL connect method : " + pclConnectMethod);

		// The connect method must be exactly "polling" or "event", and both variants receive the
		// Concert TCP port from params. Any other value is logged as a warning and null is
		// returned, so callers must handle a missing PCL interface.
		if (pclConnectMethod.equals("polling")) {
			pclApiIf = new PclApiInterfaceAndroidPolling(callbacks_, params_, logger_, context_, portNumber);
		} else if (pclConnectMethod.equals("event")) {
			pclApiIf = new PclApiInterfaceAndroidEvent(callbacks_, params_, logger_, context_, portNumber);
		} else {
			logger_.warn("PCL connect method unknown : " + pclConnectMethod);
		}
		
		return pclApiIf;
	}
	
}
