package com.alnolix.fr.jc3api.c3net;

import android.content.Context;

import com.alnolix.c3driver.C3net;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;

import org.apache.log4j.Logger;

/**
 * Drives the in-process C3net service. The started state is only what this instance has recorded.
 */
public class C3NetInterfaceAndroid extends C3NetInterface {

	/**
	 * The context under which this interface is used
	 */
	protected Context context_;

	/**
	 * Indicate whenever the C3D service has been started by this class
	 */
	protected boolean c3dServiceStarted_;

	/**
	 * Initialize the interface to C3NET
	 * 
	 * @param callbacks
	 *            the callbacks to be used by the component to display messages
	 *            on Point Of Sale (POS)
	 * @param params
	 *            the interface parameters
	 * @param logger
	 *            the log4j logger
	 * @param context
	 *            The context under which this interface is used
	 */
	public C3NetInterfaceAndroid(JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger, Context context) {
		super(callbacks, params, logger);
		this.context_ = context;
		this.c3dServiceStarted_ = false;
	}

	@Override
	protected boolean doC3NetStart() {
		// Start is called at most once until doC3NetStop clears the flag.
		if (c3dServiceStarted_) {
			return true;
		}
		String dirName = params_.getC3NetStartDirAndroid();
		logger_.info("Starting C3NET in dir " + dirName + " ...");
		C3net c3net = C3net.getInstance();
		int ret = c3net.start(dirName);
		// 0 means success
		if (ret == 0) {
			logger_.info("C3NET start successful");
			c3dServiceStarted_ = true;
		} else {
			final String str = new String("C3NET start failed (ret = %d)");
			logger_.warn(String.format(str, ret));
		}
		return c3dServiceStarted_;
	}

	@Override
	protected boolean doC3NetStarted() {
		/*
		 * Not possible (apparently) to check via the C3NET API whenever C3NET
		 * is started. Therefore return the status of a flag indicating whenever
		 * the C3D service has been started by this class !
		 */
		return c3dServiceStarted_;
	}

	@Override
	protected boolean doC3NetStop() {
		if (!c3dServiceStarted_) {
			return true;
		}
		// The halt request goes out before the service is stopped, and the 100 ms pause lies
		// between the two. The flag is cleared even if the halt failed. The result reflects only
		// the halt.
		boolean ret = c3NetHalt();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		C3net c3net = C3net.getInstance();
		c3net.stop();
		c3dServiceStarted_ = false;
		return ret;
	}
}
