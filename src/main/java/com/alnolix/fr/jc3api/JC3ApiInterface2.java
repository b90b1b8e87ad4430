/*
 * Wraps each C3 command that a subclass sends through doProcessC3Cmde between a pre-processing
 * step and a post-processing step. Pre-processing checks that the command class matches the
 * extended-protocol setting, starts the PCL and C3NET services when the params ask for it, and
 * logs a hex dump of the masked command. Post-processing logs the masked response and stops the
 * services when the params ask for it. The service instances live in static fields shared by every
 * instance, each guarded by its own lock. A null command with processC3Noop_ set runs only the
 * start/stop cycle and stores its result in processC3NoopResult_.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.c3net.C3NetException;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiException;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import org.apache.log4j.Logger;

/**
 * Base C3API interface which starts / stops the shared PCL and C3NET services
 * around the processing of each C3 command.
 */
abstract public class JC3ApiInterface2 extends JC3ApiInterface
{
	// provide a unique instance which is shared between all the JC3ApiInterface2 instances ...
	static protected PclApiInterface pclInterface_        = null;
	/**
	 * Both shared services are created lazily by the first start that requests them and reset to
	 * null by each stop, so the next start asks the current instance's getter again.
	 */
	static protected C3NetInterface  c3NetInterface_      = null;
	/**
	 * Each lock guards only its own service field; the stop method takes the two locks one after
	 * the other, not nested.
	 */
	static protected Object          pclInterfaceLock_    = new Object();
	static protected Object          c3NetInterfaceLock_  = new Object();

	public JC3ApiInterface2(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger)
	{
		super(callbacks, params, logger);
	}
	
	public JC3ApiInterface2(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params)
	{
		super(callbacks, params);
	}

	/**
	 * Send a command to the C3P Interface and wait for the response.
	 * @param cmde
	 * @return the response, or null on failure.
	 */
	public JC3ApiC3Rspn processC3Cmde(JC3ApiC3Cmde cmde)
	{
		JC3ApiC3Rspn rspn = null;
		// A null command without processC3Noop_ still goes through pre- and post-processing, but
		// doProcessC3Cmde is skipped and null is returned.
		if (cmde == null && processC3Noop_)
		{
			processC3NoopResult_ = processC3CmdeNoop();
		}
		else
		{
			try
			{
				// Returning here still runs the finally block, so services flagged to stop are
				// stopped even when nothing was sent.
				if (!processC3CmdePreProcessing(cmde))
				{
					// Pre-processing failed : no command is sent
					return(rspn);
				}

				if (cmde != null)
				{
					rspn = doProcessC3Cmde(cmde);
				}
			}
			finally
			{
				// Runs after success, after a pre-processing failure or after an exception from
				// the subclass; its boolean is ignored here, so a failed stop does not alter the
				// returned response.
				processC3CmdePostProcessing(rspn);
			}
		}
		return(rspn);
	}

	/**
	 * Returns true only if both pre- and post-processing succeed.
	 */
	private boolean processC3CmdeNoop()
	{
		boolean success = false;

		try
		{
			if(processC3CmdePreProcessing(null))
			{
				success = true;
			}
		}
		finally
		{
			// A failed post-processing overrides the result and discards any pending exception
			if (!processC3CmdePostProcessing(null))
			{
				return(false);
			}
		}

		return(success);
	}

	protected boolean processC3CmdePreProcessing(JC3ApiC3Cmde cmde)
	{
		if (cmde != null)
		{
			// An extended object is refused when extension is off, and a plain one when it is on;
			// either refusal happens before any service is started.
			if (!params_.isC3ApiExtended())
			{
				if (cmde instanceof JC3ApiC3CmdeExt)
				{
					logger_.warn("C3API extended protocol is not enabled but a JC3ApiC3CmdeExt object is provided");
					return(false);
				}
			}
			else
			{
				if (!(cmde instanceof JC3ApiC3CmdeExt))
				{
					logger_.warn("C3API extended protocol is enabled -> please provide a JC3ApiC3CmdeExt object");
					return(false);
				}
			}
		}

		if (!startC3NetAndPclIfRequested(this, callbacks_, params_, logger_))
		{
			return(false);
		}

		if (cmde != null)
		{
			// TPV replacement runs before the debug dump, so the dump shows the command as it will
			// be sent.
			JC3ApiUtils.replaceTpvInC3Cmde(cmde, params_, logger_);
		}

		if (cmde != null && logger_.isDebugEnabled())
		{
			byte[] raw = JC3ApiUtils.pciMaskC3Cmde(cmde);
			String logLine = getInterfaceName() + " C3 command";
			if (cmde instanceof JC3ApiC3CmdeExt)
			{
				logLine += " extended";
			}
			logger_.debug(logLine + " (" + raw.length + " bytes):" + LogUtil.getBinaryToHexDump(raw, 0, raw.length));
		}

		return(true);
	}

	protected boolean processC3CmdePostProcessing(JC3ApiC3Rspn rspn)
	{
		if (rspn != null)
		{
			if (logger_.isDebugEnabled())
			{
				byte[] raw = JC3ApiUtils.pciMaskC3Rspn(rspn);
				String logLine = getInterfaceName() + " C3 response";
				if (rspn instanceof JC3ApiC3RspnExt)
				{
					logLine += " extended";
				}
				logger_.debug(logLine + " (" + raw.length + " bytes):" + LogUtil.getBinaryToHexDump(raw, 0, raw.length));
			}
		}

		// Stopping runs whether or not a response exists, so a failed command still releases the
		// services when the params ask for it.
		return(stopC3NetAndPclIfRequested(callbacks_, params_, logger_));
	}

	/**
	 * A fresh params object with both stop flags forced on stops both services, whatever the
	 * caller's own settings are.
	 */
	protected static boolean stopC3NetAndPcl(Logger logger)
	{
		JC3ApiParams params = new JC3ApiParams();
		params.setC3NetStopAfter(true);
		params.setPclStopAfter  (true);
		
		return(stopC3NetAndPclIfRequested(null, params, logger));
	}

	/**
	 * PCL is started before C3NET. If a getter returns null, that service is skipped and the start
	 * still counts as success.
	 */
	protected static boolean startC3NetAndPclIfRequested(JC3ApiInterface jcai, JC3ApiCallbacks callbacks,
	                                                     JC3ApiParams params, Logger logger)
	{
		/*********
		 ** PCL **
		 *********/
		if (params.isPclStartBefore())
		{
			synchronized(pclInterfaceLock_)
			{
				// keep a unique instance of the PCL interface ...
				if (pclInterface_ == null)
				{
					// jcai is only asked when no shared instance exists yet; an instance made by
					// another JC3ApiInterface2 is reused.
					pclInterface_ = jcai.getPclApiInterface();
				}
				if (pclInterface_ != null)
				{
					try
					{
						pclInterface_.pclServiceStart();
					}
					catch (PclApiException pae)
					{
						logger.error("PCL START Exception : " + pae);
						// This stop runs while pclInterfaceLock_ is held and takes that lock
						// again, which Java monitors allow; it also stops a service started
						// earlier in this same call.
						stopC3NetAndPcl(logger);
						return(false);
					}
				}
			}
		}
		/**********
		 ** NET **
		 **********/
		if (params.isC3NetStartBefore())
		{
			synchronized(c3NetInterfaceLock_)
			{
				// keep a unique instance of the C3NET interface ...
				if (c3NetInterface_ == null)
				{
					c3NetInterface_ = jcai.getC3NetInterface();
				}
				if (c3NetInterface_ != null)
				{
					try
					{
						// The delay is a decimal string; a non-numeric value makes parseLong throw
						// NumberFormatException, which this catch does not handle.
						long timeout = Long.parseLong(params.getC3NetStartDelay());
						c3NetInterface_.c3NetStart(timeout);
					}
					catch (C3NetException cne)
					{
						logger.error("C3NET START Exception : " + cne);
						stopC3NetAndPcl(logger);
						return(false);
					}
				}
			}
		}
		return(true);
	}

	/**
	 * C3NET is stopped before PCL, the reverse of the start order; logger may be null, since each
	 * use checks it.
	 */
	protected static boolean stopC3NetAndPclIfRequested(JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger)
	{
		boolean success = true;

		synchronized(c3NetInterfaceLock_)
		{
			/**********
			 ** NET **
			 **********/
			if (params.isC3NetStopAfter() && c3NetInterface_ != null)
			{
				try
				{
					long timeout = Long.parseLong(params.getC3NetStopDelay());
					c3NetInterface_.c3NetStop(timeout);
				}
				catch (C3NetException cne)
				{
					if (logger != null)
					{
						logger.error("C3NET STOP Exception : " + cne);
					}
					success = false;
				}
				// Cleared even when the stop throws, so the next start obtains a new instance.
				c3NetInterface_ = null;
			}
		}

		synchronized(pclInterfaceLock_)
		{
			/*********
			 ** PCL **
			 *********/
			if (params.isPclStopAfter() && pclInterface_ != null)
			{
				try
				{
					pclInterface_.pclServiceStop();
				}
				catch (PclApiException pae)
				{
					if (logger != null)
					{
						logger.error("PCL STOP Exception : " + pae);
					}
					success = false;
				}
				pclInterface_ = null;
			}
		}

		// False if either stop threw; both stops are still attempted.
		return(success);
	}
		
	/**
	 * Method provided by sub-classes ...
	 */
	abstract public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde cmde);
}
