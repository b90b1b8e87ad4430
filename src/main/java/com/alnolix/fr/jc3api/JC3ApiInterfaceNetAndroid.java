package com.alnolix.fr.jc3api;

import android.content.Context;

import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.c3net.C3NetInterfaceAndroid;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroid;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidEvent;
import com.alnolix.fr.jc3api.pclapi.PclApiInterfaceAndroidPolling;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * C3API using C3NET component on Android
 */
public class JC3ApiInterfaceNetAndroid extends JC3ApiInterfaceNet
{
	/**
	 * Passed to both the PCL and the C3NET Android interfaces.
	 */
	protected Context context_;
	
	public JC3ApiInterfaceNetAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger, Context context)
	{
		super(callbacks, params, logger);
		context_ = context;
	}
	
	public JC3ApiInterfaceNetAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Context context)
		throws IOException
	{
		// The logger is built from context and params; its IOException reaches the caller.
		this(callbacks, params, JC3ApiUtilsAndroid.getAndroidLogger(context, params), context);
	}

	/**
	 * Return a PCL API interface based on the configured connect method
	 * to contact the PC bridge.
	 * @return a PCL API interface, or null if the connect method is unknown
	 */
	public PclApiInterface getPclApiInterface()
	{
		// Parsed before the connect method is checked, so a non-numeric port throws even for an
		// unknown method.
		int bridgePort = Integer.parseInt(params_.getPclBridgeTcpPort());

		String connectMethod = params_.getPclConnectMethod();
		logger_.info("PCL connect method : " + connectMethod);
		PclApiInterfaceAndroid pclApi = null;

		// Only "polling" and "event" are accepted, case-sensitive; otherwise null is returned and
		// the PCL start is skipped.
		if (connectMethod.equals("polling"))
		{
			pclApi = new PclApiInterfaceAndroidPolling(callbacks_, params_, logger_, context_, bridgePort);
		}
		else if (connectMethod.equals("event"))
		{
			pclApi = new PclApiInterfaceAndroidEvent(callbacks_, params_, logger_, context_, bridgePort);
		}
		else
		{
			logger_.warn("PCL connect method unknown : " + connectMethod);
		}

		return(pclApi);
	}

	/**
	 * Return a C3NET API interface for Android.
	 * @return a C3NET API interface
	 */
	@Override
	public C3NetInterface getC3NetInterface()
	{
		// A new instance is built on each call; the base class keeps only the first one as the
		// shared instance.
		return(new C3NetInterfaceAndroid(callbacks_, params_, logger_, context_));
	}
}
