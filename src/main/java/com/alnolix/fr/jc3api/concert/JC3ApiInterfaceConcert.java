/*
 * Runs Concert commands behind the generic C3 interface. doProcessC3Cmde converts a C3 command
 * with JC3ApiConcertCmde.fromC3Cmde, sends it through doProcessConcertCmde, and converts the reply
 * back with JC3ApiConcertRspn.toC3Rspn. processConcertCmde takes a Concert command directly and
 * wraps the same call in the inherited pre- and post-processing. The status of the latest exchange
 * is kept in concertError_.
 */
package com.alnolix.fr.jc3api.concert;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.fr.jc3api.JC3ApiC3Cmde;
import com.alnolix.fr.jc3api.JC3ApiC3Connection;
import com.alnolix.fr.jc3api.JC3ApiC3Rspn;
import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiInterface2;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;

import org.apache.log4j.Logger;

public class JC3ApiInterfaceConcert extends JC3ApiInterface2 {

	/**
	 * Starts at 1 and is overwritten by every doProcessConcertCmde call, where 0 marks a
	 * successful exchange.
	 */
	protected int concertError_ = 1;
	
	public JC3ApiInterfaceConcert(JC3ApiInterface.JC3ApiCallbacks callback, JC3ApiParams params, Logger logger) {
		super(callback, params, logger);
	}

	public JC3ApiInterfaceConcert(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params) {
		super(callbacks, params);
	}
	
	public int getConcertError() {
		return concertError_;
	}

	@Override
	public String getInterfaceName() {
		return "CONCERT";
	}

	@Override
	public PclApiInterface getPclApiInterface() {
		PclApiInterface pclApiIf = JC3ApiUtils.getPclApiInterface(callbacks_, params_, logger_);
		return pclApiIf;
	}

	@Override
	public C3NetInterface getC3NetInterface() {
		// No C3Net interface exists for Concert, so callers get null.
		return null;
	}

	@Override
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde c3cmde) {
	    JC3ApiConcertCmde concertCmde = JC3ApiConcertCmde.fromC3Cmde(
	            c3cmde, params_.getConcertProtocol(), logger_);
	    JC3ApiConcertRspn concertRspn = doProcessConcertCmde(concertCmde);
	    return JC3ApiConcertRspn.toC3Rspn(params_.isC3ApiExtended(), 
	            concertRspn, c3cmde.getcTermNum(), logger_);
	}

	public JC3ApiConcertRspn processConcertCmde(JC3ApiConcertCmde concertCmde) {
	    JC3ApiConcertRspn concertRspn = null;
	    try {
			// When pre-processing refuses, null is returned, yet the finally still runs
			// post-processing.
			if (!processC3CmdePreProcessing(null)) {
				return concertRspn;
			}
	        concertRspn = doProcessConcertCmde(concertCmde);
		} finally {
	        processC3CmdePostProcessing(null);
		}
		return concertRspn;
	}
	
	private JC3ApiConcertRspn doProcessConcertCmde(JC3ApiConcertCmde concertCmde) {
		
		JC3ApiConcertRspn concertRspn = null;

		String concertAddress = params_.getConcertAddress();
		// The timeout parameter is a string and must parse as a long, otherwise
		// NumberFormatException escapes.
		long concertTimeout = Long.parseLong(params_.getConcertTimeout());

	    // A fresh JC3ApiConcert is built for each command from the configured address and timeout.
	    JC3ApiConcert jc3ApiConcert = new JC3ApiConcert(
	    		concertAddress, 
	    		concertTimeout, 
	    		callbacks_, logger_);
	    
		if (logger_.isDebugEnabled()) {
			// Only a masked copy of the command is dumped, and only when debug logging is on.
			byte[] buffer = JC3ApiUtils.pciMaskConcertCmde(concertCmde);
			logger_.debug("Concert command (" + concertCmde.getName() + "):" +
					LogUtil.getBinaryToHexDump(buffer, 0, buffer.length));
		}

	    // The response is sized from the command's IND and MODE before it is handed to process.
	    concertRspn = new JC3ApiConcertRspn(
	    		concertCmde.getIND(), 
	    		concertCmde.getMODE());

	    concertError_ = jc3ApiConcert.process(concertCmde, concertRspn);
	    
	    if (concertError_ == 0) {
			if (logger_.isDebugEnabled()) {
				byte[] buffer = JC3ApiUtils.pciMaskConcertRspn(concertRspn);
				logger_.debug("Concert response (" + concertCmde.getName() + "):" +
						LogUtil.getBinaryToHexDump(buffer, 0, buffer.length));
			}
	    	
	    } else {
	    	logger_.warn("Concert Protocol returned error " + concertError_ + 
	    			" `" + JC3ApiC3Connection.intStatusToStr(concertError_) + "'");
	    	// Any non-zero status discards the response, so callers get null and toC3Rspn passes
	    	// that null on.
	    	concertRspn = null;
	    }
	    
	    return concertRspn;
	}
	
}
