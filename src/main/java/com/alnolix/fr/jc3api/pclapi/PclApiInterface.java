package com.alnolix.fr.jc3api.pclapi;

import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiConstants;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import org.apache.log4j.Logger;

/**
 * Template for the PCL lifecycle. Subclasses implement the do* primitives, and this class adds POS
 * display, logging and the wait for the connection.
 */
public abstract class PclApiInterface implements JC3ApiConstants {

	// Contains callbacks for automatic POS display
	protected JC3ApiInterface.JC3ApiCallbacks callbacks_;

	// Contains API parameters
	protected JC3ApiParams params_;

	// Logger object 
	protected Logger logger_;
	
	
	public PclApiInterface(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger) {
		
		callbacks_ = callbacks;
		params_ = params;
		logger_ = logger;
	}
	
	/**
	 *  Start PCL connection.
	 */
	public void pclServiceStart() throws PclApiException {
		
		// If already connected, returns without displaying anything or restarting.
		if (pclServiceConnected())
			return;
		
		// Display POS information (before PCL START)
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplay(), false);

		// Start PCL
		logger_.info("Starting PCL ...");
		if (!doPclServiceStart()) {
			
			// Display POS information (before PCL START error)
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
			throw new PclApiException("PCL Service START failed");
		}
		
		// Wait for PCL to establish
		Timer pclTimer;
		// The 12000 ms budget is repeated in the timer, the error text and the elapsed-time
		// calculation, so change all of them together.
		logger_.info("Waiting for PCL to establish for " + 12000L + " ms ...");
		pclTimer = new Timer("PCL Timer", 12000L);
		boolean pclConnected;
		do {
			// Check if PCL connected
			pclConnected = pclServiceConnected();
			// Polls every 200 ms, so there are about 60 checks before the timer runs out. An
			// interrupt only cuts one pause short and the loop goes on.
			if (!pclConnected)
				// to avoid spiking
				try { Thread.sleep(200); } catch (InterruptedException e) {}
			
		} while (!pclConnected && !pclTimer.isExpired());
		
		// PCL connected == false and PCL timer expired
		if ((!pclConnected) && (pclTimer.isExpired())) {
			
			// Display POS information (before PCL START error)
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStartBeforePosDisplayErr(), true);
			throw new PclApiException("Failed to establish PCL Communication (within " + 12000L + " ms)");	
		}
		
		// Calculate time to establish PCL
		final long pclElapsedTime = 12000L - pclTimer.getTimeRemaining();
		// Elapsed time is the budget minus the time remaining, e.g. 12000 - 9400 = 2600 ms.
		logger_.info("PCL started (time to establish link = " + pclElapsedTime + " ms)");
	}
	
	/**
	 * Check PCL connection.
	 * 
	 * @return the status of PCL connection
	 */
	public boolean pclServiceConnected() throws PclApiException {

		// Check if PCL connected
		final boolean[] connected = new boolean[1];
		// A failed status query counts as not connected, so the start loop keeps waiting instead
		// of throwing.
		if (!doPclServiceConnected(connected))
			connected[0] = false;
			
		// Trace status
		logger_.info("PCL service connected status : " + connected[0]);
		
		return connected[0];
	}
	
	/**
	 * Stop PCL connection.
	 */
	public void pclServiceStop() throws PclApiException {
		
		// Display POS information (after PCL STOP)
		JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStopAfterPosDisplay(), false);

		// Stop PCL
		logger_.info("Stopping PCL ...");
		if (!doPclServiceStop()) {
			
			// Display POS information (after PCL STOP error)
			JC3ApiUtils.displayInfoOnPos(callbacks_, params_.getPclStopAfterPosDisplayErr(), true);
			throw new PclApiException("PCL Service STOP failed");
		}
		logger_.info("PCL stopped !");
	}

	// PCL interface implementation
	protected abstract boolean doPclServiceStart();
	/**
	 * The connection state goes in result[0]. The return value only reports whether the query
	 * itself succeeded.
	 */
	protected abstract boolean doPclServiceConnected(boolean[] result);
	protected abstract boolean doPclServiceStop();
}
