/*
 * Sends one C3 command through a native C3DLL library loaded with JNA. doProcessC3Cmde builds JNA
 * callback objects that forward security, sales confirmation, key, string, display and ticket
 * requests to the application callbacks. It writes any transparent APDU or ticket payload to a
 * file under the DLL path, copies the command into the native input structure, and calls the
 * version 1 or version 2 entry point. The output buffer is then wrapped as a plain or extended
 * response, and loadApdu and loadTicket read the files the library left in that path into it,
 * deleting them afterwards. Because getC3NetInterface returns null, the base class only starts and
 * stops PCL around each command.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.fr.jc3api.c3net.C3NetInterface;
import com.alnolix.fr.jc3api.pclapi.PclApiInterface;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * C3API using C3DLL component
 */
public class JC3ApiInterfaceDll extends JC3ApiInterface2
{
	/**
	 * Time of the last "no key" answer; getKey spaces such answers at least 100 GetTick units
	 * apart, so a polling loop in the library cannot spin freely.
	 */
	protected long lastNoKey_        = JC3ApiUtils.GetTick();	// Anti infinite loop of time out ...

	public JC3ApiInterfaceDll(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params, Logger logger)
	{
		super(callbacks, params, logger);
	}
	
	public JC3ApiInterfaceDll(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params)
	{
		super(callbacks, params);
	}

	protected JC3ApiC3Dll getInstance()
	{
		// The library is loaded by component name on every call; for version 2, jna.library.path
		// is set before this call so the lookup can use the DLL path.
		return( (JC3ApiC3Dll) Native.loadLibrary(params_.getC3DllComponent(), JC3ApiC3Dll.class) );
	}

	public String getInterfaceName()
	{
		return("C3DLL");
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
	 * No C3NET interface is used with the C3DLL component.
	 * @return null
	 */
	@Override
	public C3NetInterface getC3NetInterface()
	{
		return(null);
	}

	/**
	 * Send a command to the C3P Interface and wait for the response.
	 * @param cmde
	 * @return the response, or null on failure.
	 */
	public JC3ApiC3Rspn doProcessC3Cmde(JC3ApiC3Cmde cmde)
	{
		JC3ApiC3Rspn rspn = null;

		// When no application callbacks are set, this callback and getSalesConfirmation fall back
		// to 65.
		JC3ApiC3Dll.GetSecurity getSecurity = new JC3ApiC3Dll.GetSecurity()
		{
			public int callback()
			{
				if (callbacks_ != null)
				{
					return(callbacks_.getSecurity());
				}
				else
				{
					return(65);
				}
			}
		};

		JC3ApiC3Dll.GetSalesConfirmation getSalesConfirmation = new JC3ApiC3Dll.GetSalesConfirmation()
		{
			public int callback()
			{
				if (callbacks_ != null)
				{
					return(callbacks_.getSalesConfirmation());
				}
				else
				{
					return(65);
				}
			}
		};

		JC3ApiC3Dll.GetKey getKey = new JC3ApiC3Dll.GetKey()
		{
			public short callback()
			{
				int key = 67;	// no key

				if (callbacks_ != null)
				{
					key = callbacks_.getKey();
					if (key == 67)
					{
						// Check last time out (anti infinite loop)
						long now = JC3ApiUtils.GetTick();
						// Example: if the previous no-key answer was 30 units ago, the thread
						// sleeps 70 before answering again.
						if ((now - lastNoKey_) < 100)
						{
							try
							{
								Thread.sleep(100 - (now - lastNoKey_));
							}
							catch (InterruptedException ie) {}
						}
						// Taken after the sleep, so the next interval is measured from this
						// answer.
						lastNoKey_ = JC3ApiUtils.GetTick();
					}
				}
				else
				{
					// Without callbacks every call sleeps 100 ms and returns the no-key value 67.
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ie) {}
				}

				return((short)key);
			}
		};

		JC3ApiC3Dll.GetString getString = new JC3ApiC3Dll.GetString()
		{
			public int callback(Pointer str, int maxLen, String displayText)
			{
				StringBuffer getStr = new StringBuffer();
				int          status = 65;
				if (callbacks_ != null)
				{
					status = callbacks_.getString(getStr, maxLen, displayText);
					// Only status 18 copies text into the native buffer, cut to maxLen characters:
					// with maxLen 4, "12345" becomes "1234". setString also writes a terminating
					// zero byte after the text.
					if (status == 18)
					{
						if (getStr.length() > maxLen) getStr.delete(maxLen, getStr.length());
						str.setString(0, getStr.toString());
					}
				}
				return(status);
			}
		};

		JC3ApiC3Dll.Display display = new JC3ApiC3Dll.Display()
		{
			public void callback(String displayText, int len, short attr)
			{
				if (callbacks_ != null)
				{
					callbacks_.display(displayText, attr);
				}
			}
		};

		JC3ApiC3Dll.PrintTicket printTicket = new JC3ApiC3Dll.PrintTicket()
		{
			public void callback(String printer)
			{
				if (callbacks_ != null)
				{
					callbacks_.printTicket(printer);
				}
			}
		};
		
		JC3ApiC3Dll.TPVMESSIN_EXTENDED input  = new JC3ApiC3Dll.TPVMESSIN_EXTENDED();
		JC3ApiC3Dll.TPVMESSOUT_EXTENDED output = new JC3ApiC3Dll.TPVMESSOUT_EXTENDED();

		// Version 1 exchanges files in the current directory; version 2 uses the configured path.
		String dllPath = ".";
		if (params_.getC3DllApiVersion().equals("2"))
		{
			// C3DLL API version 2 introduces path management ...
			dllPath = params_.getC3DllPath();
		}

		// transparent data is handed to the DLL through a file within the DLL path
		byte[] rawData = null;
		// At most one payload is written: the APDU for a transparent exec, otherwise the ticket
		// for a transparent print.
		if (JC3ApiC3Cmde.isTransparentModeExec(cmde) &&
		    cmde.getApdu() != null)
		{
			rawData = cmde.getApdu();
		}
		else if (JC3ApiC3Cmde.isTransparentModePrint(cmde) &&
		         cmde.getTicket() != null)
		{
			rawData = cmde.getTicket();
		}

		if (rawData != null)
		{
			// The file name comes from the command, so isInFolder refuses names such as "../x"
			// whose canonical path leaves dllPath.
			String fileName= cmde.getcUserData1().trim();
			File dataFd = new File(dllPath + FS + fileName);
			if (!isInFolder(dllPath, dataFd))
			{
				logger_.error("Transparent data file `" + fileName + "' is not within the DLL path");
				// Returns null before any native call is made.
				return(rspn);
			}
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(dataFd);
				fos.write(rawData);
			}
			catch (IOException ioe)
			{
				logger_.error("Failed to write transparent data : " + ioe);
				return(rspn);
			}
			finally
			{
				if (fos != null)
				{
					try { fos.close(); } catch (IOException ioe2) {}
				}
			}
		}

		// Copies 1024 bytes for extended commands and 384 for classical ones; both the command
		// buffer and input.c3cmde must hold that many bytes, or arraycopy throws.
		int c3CmdeLen = 1024;
		if (!params_.isC3ApiExtended())
		{
			c3CmdeLen = 384;
		}
		System.arraycopy(cmde.getBuffer(), 0, input.c3cmde, 0, c3CmdeLen);

		// Space-filled first, so any bytes the library leaves untouched read as spaces.
		Arrays.fill(output.c3rspn, (byte) ' ');

		String logLine = "C3 dll component `" + params_.getC3DllComponent() + "'" +
		                 ", C3 api version `" + params_.getC3DllApiVersion() + "'" +
		                 ", CWD `" + CWD + "'";

		if (params_.getC3DllApiVersion().equals("1"))
		{
			logger_.info(logLine);
			getInstance().c3dll(input, output, getSecurity, getKey, getString,
			                    display, printTicket);
		}
		else if (params_.getC3DllApiVersion().equals("2"))
		{
			// This JVM-wide property is set before getInstance loads the library, so the library
			// can be found in dllPath.
			System.setProperty ("jna.library.path", dllPath);

			logLine += ", C3 dll path `" +  dllPath + "'";
			logger_.info(logLine);
			getInstance().c3dll_v2(input, output, getSecurity, getKey, getString,
			                       display, printTicket, getSalesConfirmation, dllPath);
		}
		else
		{
			logger_.warn("C3 Dll API version not supported");
			// Any other version returns null without calling the library.
			return(null);
		}

		if (!params_.isC3ApiExtended())
		{
			// output.c3rspn holds an extended response, only its classical part is kept
			byte[] tmp = new byte[512];
			// Keeps the first 512 bytes as the classical response.
			System.arraycopy(output.c3rspn, 0, tmp, 0, 512);
			rspn = new JC3ApiC3Rspn(tmp);
		}
		else
		{
			rspn = new JC3ApiC3RspnExt(output.c3rspn);
		}

		// treat the binary case
		if (JC3ApiC3Cmde.isTransparentModeOpen(cmde) ||
		    JC3ApiC3Cmde.isTransparentModeExec(cmde))
		{
			// Only open and exec commands read back an APDU file, whose name the response carries
			// in cUserData2.
			loadApdu(true, dllPath, rspn);
		}

		// treat the ticket case
		loadTicket(true, true,  dllPath, rspn);
		loadTicket(false, true,  dllPath, rspn);

		return(rspn);
	}

	protected void loadTicket(boolean customer, boolean deleteAfter, String cwd, JC3ApiC3Rspn rspn)
	{
		// Does nothing unless the response reports a ticket; with deleteAfter set, the file is
		// deleted after any read attempt, even a failed one.
		if (rspn.isTicketAvailable())
		{
			File ticketFd = new File(cwd + FS + "ticket" + (customer ? "" : ".com"));
			if (!ticketFd.exists())
			{
				logger_.warn("Ticket file `" + ticketFd.getPath() + "' not available");
			}
			else
			{
				try
				{
					ByteBuffer bb = ByteBuffer.createFromFile(ticketFd.getPath());
					if (customer)
					{
						// The bytes are decoded with the platform default charset.
						rspn.setCustomerTicket(new String(bb.getArray()));
					}
					else
					{
						rspn.setMerchantTicket(new String(bb.getArray()));
					}
				}
				catch (IOException ioe)
				{
					logger_.warn("IOException : " + ioe);
				}
				finally
				{
					if (deleteAfter)
					{
						ticketFd.delete();
					}
				}
			}
		}
	}

	protected void loadApdu(boolean deleteAfter, String cwd, JC3ApiC3Rspn rspn)
	{
		// An empty name means there is no APDU; a name resolving outside cwd is refused and its
		// file is left in place.
		String name = rspn.getcUserData2().trim();
		if (name.length() != 0)
		{
			File apduFd = new File(cwd + FS + name);
			if (!isInFolder(cwd, apduFd))
			{
				logger_.warn("APDU file `" + name + "' is not within the DLL path");
			}
			else if (!apduFd.exists())
			{
				logger_.warn("APDU file `" + apduFd.getPath() + "' not available");
			}
			else
			{
				try
				{
					ByteBuffer bb = ByteBuffer.createFromFile(apduFd.getPath());
					rspn.setApdu(bb.getArray());
				}
				catch (IOException ioe)
				{
					logger_.warn("IOException : " + ioe);
				}
				finally
				{
					if (deleteAfter)
					{
						apduFd.delete();
					}
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, and the trailing separator stops a sibling
	 * such as /dll2/x from matching /dll. Example: folder /dll with ../etc/x resolves to /etc/x,
	 * which is not under /dll/, so the result is false. Any IOException counts as outside.
	 */
	private static boolean isInFolder(String folder, File file)
	{
		try
		{
			String base = new File(folder + FS).getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				base += File.separator;
			}
			return(file.getCanonicalPath().startsWith(base));
		}
		catch (IOException ioe)
		{
			return(false);
		}
	}
}
