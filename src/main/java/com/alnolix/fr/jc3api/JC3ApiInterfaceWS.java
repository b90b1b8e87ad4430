/*
 * Axis web-service entry points that take a C3 command, can configure logging from a servlet init
 * parameter, and run the command through a newly created dll or net implementation. The extended
 * and buffer variants both go through processC3Cmde; the buffer variant first rebuilds a typed
 * command from raw bytes and then copies the response back into a buffer object.
 */
package com.alnolix.fr.jc3api;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;

/*
 * JC3ApiInterfaceWS class
 * Entry points for AXIS web services, dispatching C3 commands to the selected implementation.
 */
public class JC3ApiInterfaceWS implements JC3ApiConstants {



	/**
	 * Needs an active Axis message context that carries an HTTP servlet. When the
	 * jc3api.log4j.properties init parameter is set, it is copied into params before the
	 * implementation is built, and the raw SOAP request is logged at debug level; errors while
	 * dumping it are swallowed so logging cannot abort the command.
	 */
	public static JC3ApiC3Rspn processC3Cmde(final String c3implementation, JC3ApiParams params, final JC3ApiC3Cmde c3cmde) {

		final MessageContext currentMsgContext = MessageContext.getCurrentContext();
		final HttpServlet servlet = (HttpServlet)currentMsgContext.getProperty(HTTPConstants.MC_HTTP_SERVLET);
		final ServletContext servletContext = servlet.getServletContext();
		final String log4jProperties = servletContext.getInitParameter("jc3api.log4j.properties");

		if (log4jProperties != null) {
			params.setLog4jProperties(log4jProperties);
			final Logger logger = JC3ApiInterface.getLogger(log4jProperties);
			if (logger.isDebugEnabled()) {
				try {
					final ByteArrayOutputStream output = new ByteArrayOutputStream();
					currentMsgContext.getMessage().writeTo(output);
					logger.debug("JC3Api rx SOAP Message : " + new String(output.toByteArray()));
				}
				catch (Exception e) {
				}
			}
		}

		final JC3ApiInterface jc3apiInterface;
		// Only "dll" and "net" are accepted, and each call builds a fresh implementation; any
		// other name raises IllegalArgumentException.
		if (c3implementation.equals("dll")) {
			jc3apiInterface = new JC3ApiInterfaceDll(null, params);
		}
		else if (c3implementation.equals("net")) {
			jc3apiInterface = new JC3ApiInterfaceNet(null, params);
		}
		else {
			throw new IllegalArgumentException("C3 implementation `" + c3implementation + "' unknown !");
		}
		return jc3apiInterface.processC3Cmde(c3cmde);
	}

	public static JC3ApiC3RspnExt processC3CmdeExt(final String implementation,
									   JC3ApiParams params,
									   final JC3ApiC3CmdeExt trame) {
		// The cast throws ClassCastException if the implementation returns a plain response.
		return (JC3ApiC3RspnExt)processC3Cmde(implementation, params, trame);
	}

	public static JC3ApiC3RspnBuffer processC3CmdeBuffer(final String implementation,
											 JC3ApiParams params,
											 final JC3ApiC3CmdeBuffer c3cmde) {

		final JC3ApiC3Cmde trame;
		// A 384-byte buffer is read as a standard command; any other length is read as an extended
		// one.
		if (c3cmde.getBuffer().length == 384) {
			trame = new JC3ApiC3Cmde(c3cmde.getBuffer());
		}
		else {
			trame = new JC3ApiC3CmdeExt(c3cmde.getBuffer());
		}
		trame.setApdu(c3cmde.getApdu());
		trame.setTicket(c3cmde.getTicket());

		final JC3ApiC3Rspn trameRspn = processC3Cmde(implementation, params, trame);
		// Stays null when processing returned null.
		JC3ApiC3RspnBuffer c3rspnBuffer = null;
		if (trameRspn != null) {
			c3rspnBuffer = new JC3ApiC3RspnBuffer();
			c3rspnBuffer.setBuffer(trameRspn.getBuffer());
			c3rspnBuffer.setApdu(trameRspn.getApdu());
			c3rspnBuffer.setCustomerTicket(trameRspn.getCustomerTicket());
			c3rspnBuffer.setMerchantTicket(trameRspn.getMerchantTicket());
		}
		return c3rspnBuffer;
	}


}
