package com.alnolix.fr.jc3api;

import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import org.apache.log4j.Logger;

/**
 * C3API using C3NET component
 */
public class JC3ApiInterfaceNet extends JC3ApiInterface2
{
	/**
	 * Stays 1 until the first exchange; 0 means success.
	 */
	protected int c3NetError_ = 1;

	public JC3ApiInterfaceNet(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger)
	{
		super(callbacks, params, logger);
	}
	
	public JC3ApiInterfaceNet(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params)
	{
		super(callbacks, params);
	}

	/**
	 * Error code of the last C3NET exchange.
	 * @return a C3NET error value
	 */
	public int getC3NetError()
	{
		return(c3NetError_);
	}

	/**
	 * Sends a halt request through C3NET.
	 * @return true if the operation succeeded, false otherwise
	 */
	public boolean halt()
	{
		// Uses its own connection with no callbacks and a fixed 10000 ms timeout.
		return (new JC3ApiC3Net(null, params_, logger_, 10000L).halt());
	}

	public String getInterfaceName()
	{
		return("C3NET");
	}

	/**
	 * Return a PCL API interface based on interface (serial / TCP) indicated
	 * to contact the PC bridge.
	 * @return a PCL API interface
	 */
	public PclApiInterface getPclApiInterface()
	{
		return(JC3ApiUtils.getPclApiInterface(callbacks_, params_, logger_));
	}

	/**
	 * Return a C3NET API interface based on interface (serial / TCP) indicated
	 * to contact the PC bridge.
	 * @return a C3NET API interface
	 */
	@Override
	public C3NetInterface getC3NetInterface()
	{
		return(JC3ApiUtils.getC3NetInterface(callbacks_, params_, logger_));
	}

	/**
	 * Send a command to the C3P Interface and wait for the response.
	 * @param cmde
	 * @return the response, or null on failure.
	 */
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde cmde)
	{
		JC3ApiC3Rspn rspn = null;

		String timeOutStr = params_.getC3NetTimeout();
		// Download operations use a separate, configurable timeout.
		if (JC3ApiC3Cmde.isDownloadOperation(cmde))
		{
			timeOutStr = params_.getC3NetTimeoutDownload();
		}
		long timeOut = Long.parseLong(timeOutStr);
		JC3ApiC3Net net = new JC3ApiC3Net(callbacks_, params_, logger_, timeOut);

		if (!params_.isC3ApiExtended())
		{
			rspn = new JC3ApiC3Rspn();
		}
		else
		{
			rspn = new JC3ApiC3RspnExt();
		}

		// up to 3 attempts when the session is rejected (error 8), except over RS232
		for (int retry = 1; retry <= 3; retry++)
		{
			c3NetError_ = net.process(cmde, rspn);
			if (params_.isC3NetRs232() || c3NetError_ != 8)
			{
				break;
			}
			else
			{
				try
				{
					logger_.warn("C3NET rejected the session, retry (" + retry + ") ...");
					Thread.sleep(500);
				}
				catch (InterruptedException e) {}
			}
		}

		if (c3NetError_ != 0)
		{
			logger_.warn("C3NET returned error " + c3NetError_ + " `" + JC3ApiC3Connection.intStatusToStr(c3NetError_) + "'");
			// Any non-zero error discards the response; the code stays available through
			// getC3NetError().
			rspn = null;
		}

		return(rspn);
	}
}
