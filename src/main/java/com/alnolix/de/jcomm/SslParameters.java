package com.alnolix.de.jcomm;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * <P>
 * SSL parameters taken from the configuration file.
 * </P>
 */

public class SslParameters
{
	/********************
	   *Constants:      *
	 ********************/

	/** javax.net.ssl.keyStore (mandatory in conf file). */
	protected static final String KEY_STORE = "javax.net.ssl.keyStore";

	/** javax.net.ssl.keyStorePassword (mandatory in conf file). */
	protected static final String KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

	/** com.alnolix.de.jcomm.clientAuth (mandatory in conf file). */
	protected static final String CLIENT_AUTH = "com.alnolix.de.jcomm.clientAuth";

	/** com.alnolix.de.jcomm.noDH (mandatory in conf file). */
	protected static final String NO_DH = "com.alnolix.de.jcomm.noDH";

	/** com.alnolix.de.jcomm.enabledProtocols (mandatory in conf file). */
	protected static final String ENABLED_PROTOCOLS = "com.alnolix.de.jcomm.enabledProtocols";

	/** javax.net.ssl.trustStore (optional in conf file). */
	protected static final String TRUST_STORE = "javax.net.ssl.trustStore";

	/********************
	   *Fields:         *
	 ********************/

	/** Properties from SSL parameters file. */
	protected Properties sslParametersFile_ = new Properties();

	/**
	 * Singleton created by getInstance(). It stays null until a load succeeds, so a failed load is
	 * retried on the next call.
	 */
	protected static SslParameters sslParameters_ = null;

	/*************************
	   *Name of the SSL file:   *
	 *************************/
	protected String sslParametersFileName_;

	/*************************
	   *Constructor:            *
	 *************************/

	/**
	 *
	 * Creates a SslParameters instance from a FileInputStream.
	 *
	 * @param sslParametersFileName The SSL properties file name.
	 *
	 * @exception IOException: if SSL config file not found or not readable
	 *
	 */

	protected SslParameters(String sslParametersFileName) throws IOException 
	{
		sslParametersFileName_ = sslParametersFileName;
		// Opened outside the try: if the file is missing, FileNotFoundException propagates and
		// there is nothing to close.
		FileInputStream in = new FileInputStream(sslParametersFileName);
		try
		{
			sslParametersFile_.load(in);
		}
		finally
		{
			// The stream is closed even when load() fails on a malformed file.
			in.close();
		}
	}

	/***********************
	   *Get the singleton:   *
	 ***********************/

	/**
	 *
	 * Giving this object in argument to other SocketDescriptorXXX classes.
	 *
	 * @return the unique instance of this class
	 *
	 * @throws CommException
	 *
	 */
	public synchronized static SslParameters getInstance() throws CommException
	{
		/* Initialize the SSL parameters (once per JVM) */
		if (sslParameters_ == null)
		{
			// The file name comes from a system property. The default name is resolved relative to
			// the working directory.
			String sslConf = System.getProperty("com.alnolix.de.jcomm.sslConf", "jcomm.ssl.conf");
			Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest
				("Loading SSL config file `" + sslConf + "'...");
			try
			{
				sslParameters_ = new SslParameters(sslConf);
			}
			catch (IOException e)
			{
				throw new CommException(e, "[SSL]");
			}
		}
		return sslParameters_;
	}

	/*************************
	   *Property getters:   *
	 *************************/

	/**
	 *
	 * Given a param name, find the required property from SSL config file.
	 *
	 * @param property The param name.
	 *
	 * @return the value for this param name
	 *
	 */
	private synchronized String getProperty(String property) throws CommException
	{
		String toReturn = sslParametersFile_.getProperty(property);
		// An empty value counts as missing, so every property read through here is mandatory.
		if (toReturn == null || toReturn.length() == 0)
		{
			CommException e = new CommInternalException("SSL");
			e.appendInfo("Error getting `" + property + "' value from `" + sslParametersFileName_ + "'");
			throw e;
		}
		return toReturn;
	}

	protected synchronized  String getKeyStore() throws CommException
	{
		return getProperty(KEY_STORE);
	}

	protected synchronized char[] getKeyStorePassword()  throws CommException
	{
		return getProperty(KEY_STORE_PASSWORD).toCharArray();
	}

	protected synchronized boolean getClientAuth() throws CommException
	{
		// Boolean(String) gives true only for "true" in any letter case. Any other text gives
		// false, with no error.
		return (new Boolean(getProperty(CLIENT_AUTH))).booleanValue();
	}

	protected synchronized boolean getNoDH() throws CommException
	{
		return (new Boolean(getProperty(NO_DH))).booleanValue();
	}

	protected synchronized String[] getEnabledProtocols() throws CommException
	{
		// Comma-separated with whitespace trimmed, so "TLSv1.2, TLSv1.3" yields {"TLSv1.2",
		// "TLSv1.3"}. An inner empty entry such as "a,,b" stays in the result as "".
		String[] parts = getProperty(ENABLED_PROTOCOLS).split(",");
		for (int j = 0; j < parts.length; j++)
		{
			parts[j] = parts[j].trim();
		}
		return parts;
	}

	/**************************
	   *Set property methods:   *
	 **************************/

	/**
	 *
	 * Set the optional trust store if set in the SSL file.
	 * This trust store could be overridden by the '-D' parameters in the command line.
	 *
	 */

	protected synchronized void setTrustStore()
	{
		// A trust store given with -D on the command line wins, and the file value is used only
		// when none is set. The system property is JVM-wide, so it affects every later reader in
		// the process.
		if (System.getProperty(TRUST_STORE) == null)
		{
			String trustStore = sslParametersFile_.getProperty(TRUST_STORE);
			if (trustStore != null && trustStore.length() != 0)
			{
				System.setProperty(TRUST_STORE, trustStore);
				Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("SSL trust store set to `" + trustStore + "'");
			}
		}
	}

}
