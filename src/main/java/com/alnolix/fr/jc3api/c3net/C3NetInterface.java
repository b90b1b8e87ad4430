package com.alnolix.fr.jc3api.c3net;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterfaceNet;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import org.apache.log4j.Logger;

/**
 * Template for C3NET control. Subclasses supply the do* primitives, and this class adds POS
 * messages, polling and delays.
 */
public abstract class C3NetInterface implements JC3ApiConstants {
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;
	protected JC3ApiParams params_;
	protected Logger logger_;
	
	/**
	 * Pauses used only by c3NetRestart, 1500 ms after the stop and 1500 ms after the start.
	 */
	protected static long C3NET_START_DELAY = 1500;
	protected static long C3NET_STOP_DELAY = 1500;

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
	 */
	public C3NetInterface(JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger) {
		callbacks_ = callbacks;
		params_ = params;
		logger_ = logger;
	}

	/**
	 * Start C3NET if it is not already started
	 * 
	 * @param startDelay
	 *            the delay to wait after C3NET start 
	 * @throws C3NetException
	 *             if C3NET cannot be started
	 */
	public void c3NetStart(long startDelay) throws C3NetException {
		// Does nothing, not even a POS message, when C3NET already reports as started.
		if (!c3NetStarted()) {

			JC3ApiUtils.displayInfoOnPos(callbacks_,
					params_.getC3NetStartBeforePosDisplay(), false);
			// The 5000 ms here must match the 5000L used later to log the elapsed time.
			Timer timer = new Timer("C3NET Timer", 5000L);
			logger_.info("Starting C3NET ...");
			boolean ret = doC3NetStart();
			if (!ret) {
				JC3ApiUtils.displayInfoOnPos(callbacks_,
						params_.getC3NetStartBeforePosDisplayErr(), true);
				throw new C3NetException("C3NET START failed");
			} else {
				logger_.info("Waiting for C3NET to complete starting for "
						+ timer.getTimeRemaining() + " ms ...");
				// Polls every 200 ms. Interrupts are swallowed, so the loop only ends on success
				// or when the timer expires.
				do {
					ret = c3NetStarted();
					if (!ret) {
						try {
							Thread.sleep(200L);
						} catch (InterruptedException e) {
						}
					}
				} while (!ret && !timer.isExpired());
				if (!ret && timer.isExpired()) {
					JC3ApiUtils.displayInfoOnPos(callbacks_,
							params_.getC3NetStartBeforePosDisplayErr(), true);
					throw new C3NetException("Failed to start C3NET");
				}
				logger_.info("C3NET started (took "
						+ (5000L - timer.getTimeRemaining())
						+ " ms, now waiting " + startDelay + " ms)");
				// A zero or negative delay skips the pause.
				if (startDelay > 0) {
					try {
						Thread.sleep(startDelay);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	/**
	 * Check whenever C3NET is running
	 * 
	 * @return true if C3NET is running, false otherwise
	 * @throws C3NetException
	 *             if the method cannot perform the check
	 */
	public boolean c3NetStarted() throws C3NetException {
		boolean ret = doC3NetStarted();
		logger_.debug("C3NET started status : " + ret);
		return ret;
	}

	/**
	 * Halt C3NET
	 * 
	 * @return true if the request was sent successfully to C3NET, false
	 *         otherwise
	 */
	protected boolean c3NetHalt() {
		// The halt goes through a fresh parameter set that carries only the address, with null
		// callbacks, so it shows nothing on the POS.
		JC3ApiParams params = new JC3ApiParams();
		params.setC3NetAddress(params_.getC3NetAddress());
		JC3ApiInterfaceNet netInterface = new JC3ApiInterfaceNet(null, params, logger_);
		boolean ret = netInterface.halt();
		logger_.info("C3NET halt request "
				+ (ret == true ? "successful" : "failed"));
		return ret;
	}
	

	/**
	 * Stop C3NET
	 * 
	 * @param stopDelay
	 *            the delay to wait after C3NET stop 
	 * @throws C3NetException
	 *             if any problem occurs
	 */
	public void c3NetStop(long stopDelay) throws C3NetException {

		// The POS message is shown even when C3NET is already stopped. The delay applies only
		// after a successful stop.
		JC3ApiUtils.displayInfoOnPos(callbacks_,
				params_.getC3NetStopAfterPosDisplay(), false);
		logger_.info("Stopping C3NET ...");
		boolean ret = doC3NetStop();
		if (!ret) {
			JC3ApiUtils.displayInfoOnPos(callbacks_,
					params_.getC3NetStopAfterPosDisplayErr(), true);
			throw new C3NetException("C3NET STOP failed");
		}
		if (stopDelay > 0) {
			try {
				Thread.sleep(stopDelay);
			} catch (InterruptedException e) {
			}
		}
		logger_.info("C3NET stopped ! (now waiting " + stopDelay + " ms)");
	}

	/**
	 * Restart C3NET
	 * 
	 * @throws C3NetException
	 *             if any problem occurs
	 */
	public void c3NetRestart() throws C3NetException {
		logger_.info("Restarting C3NET process...");
		// Stop must come first, because c3NetStart does nothing while C3NET reports as started.
		c3NetStop(C3NET_STOP_DELAY);
		c3NetStart(C3NET_START_DELAY);
		logger_.info("C3NET process restarted");

	}

	/**
	 * Start C3NET (implementation specific)
	 * 
	 * @return true if the start succeeded, false otherwise
	 */
	protected abstract boolean doC3NetStart();

	/**
	 * Check whenever C3NET is started (implementation specific)
	 * 
	 * @return true if C3NET is running, false otherwise
	 */
	protected abstract boolean doC3NetStarted();

	/**
	 * Stop C3NET (implementation specific)
	 * 
	 * @return true if C3NET is stopped, false otherwise
	 */
	protected abstract boolean doC3NetStop();
}
