package com.alnolix.fr.jc3api.c3net;

import com.alnolix.fr.jc3api.JC3ApiInterface;
import com.alnolix.fr.jc3api.JC3ApiParams;
import com.alnolix.fr.jc3api.JC3ApiUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class C3NetInterfaceExe extends C3NetInterface {

	/**
	 * The running C3NET process. There is 0 (if not started) or 1 but no more
	 * than one C3NET process running at all times !
	 */
	protected static Process C3NET_PROCESS = null;

	protected static String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";

	public C3NetInterfaceExe(JC3ApiInterface.JC3ApiCallbacks callbacks,
			JC3ApiParams params, Logger logger) {
		super(callbacks, params, logger);
	}

	/**
	 * Check whenever C3NET (if configured on a local address) is properly
	 * configured
	 * 
	 * @param prefix
	 *            prefix to the warning message
	 * @return true if the address configuration is correct, false otherwise
	 */
	protected boolean checkC3NetLocalHost(String prefix) {
		boolean success = false;
		// C3NET must be configured on a local TCP address
		if (params_.isC3NetRs232()) {
			logger_.warn(prefix
					+ " it is configured on RS232!");
		} else {
			// Valid TCP address format is of the kind ip:port
			String splitter = ":";
			String split[] = params_.getC3NetAddress().split(splitter);
			if (split == null || split.length != 2) {
				logger_.warn(prefix
						+ " address is not properly configured!");
			} else if (split[0].equals("localhost")
					|| split[0].equals("127.0.0.1")) {
				success = true;
			} else {
				logger_.warn(prefix + " it is not configured on a local address!");
			}
		}
		return success;
	}

	@Override
	protected boolean doC3NetStart() {
		synchronized (this) {
			return doC3NetStartPriv();
		}
	}

	private boolean doC3NetStartPriv() {
		boolean ret = true;

		// Only a local address can be launched. A process already held is kept and counts as
		// success.
		if (!checkC3NetLocalHost("Cannot launch C3NET process :")) {
			ret = false;
		} else if (C3NET_PROCESS == null) {
			Map<String, String> environment = null;
			if (JC3ApiUtils.isOsLinux()) {
				// Check first whenever the LD_LIBRARY_PATH variable already
				// exists and if the path to the C3NET libraries
				// is already inside
				String pathLib = params_.getC3NetPathLib();
				// For example "/opt/c3/lib" with an existing "/usr/lib" gives
				// "/opt/c3/lib:/usr/lib". The check is a plain substring match. When the variable
				// is unset, the library path is used alone.
				String oldLibPath = System.getenv(LD_LIBRARY_PATH);
				if (oldLibPath != null) {
					if (!oldLibPath.contains(pathLib)) {
						// The path to the C3NET libraries is not found in
						// LD_LIBRARY_PATH => prepend it
						pathLib = pathLib + ':' + oldLibPath;
					} else {
						// The path to the C3NET libraries is found in
						// LD_LIBRARY_PATH => no need to update
						pathLib = null;
					}
				}
				if (pathLib != null) {
					environment = new HashMap<String, String>();
					environment.put(LD_LIBRARY_PATH, pathLib);
				}
			}
			try {
				// Start C3NET on localhost since it is on local address!
				String splitter = ":";
				String split[] = params_.getC3NetAddress().split(splitter);
				// split[1] is the port. checkC3NetLocalHost has already ensured there are exactly
				// two parts.
				String CMD[] = { params_.getC3NetPathBin() + FS
						+ params_.getC3NetComponent(), split[1] };
				C3NET_PROCESS = JC3ApiUtils.startProcess(logger_, "C3NET", CMD,
						params_.getC3NetStartDir(), environment);
			} catch (IOException e) {
				logger_.error("C3 NET IOException : " + e);
			}
			// An IOException leaves the process null, so the start is reported as failed.
			if (C3NET_PROCESS == null) {
				ret = false;
			}
		}

		return ret;
	}

	@Override
	protected boolean doC3NetStarted() {
		synchronized (this) {
			return doC3NetStartedPriv();
		}
	}

	private boolean doC3NetStartedPriv() {
		if (!checkC3NetLocalHost("Cannot check C3NET process :")) {
			return false;
		}
		// C3NET process is running (alive), C3NET is assumed to be
		// already started !
		if (C3NET_PROCESS != null) {
			return true;
		}
		String cmd = null;
		String args[] = null;
		if (JC3ApiUtils.isOsWindows()) {
			// Check by looking for the process with tasklist.
			cmd = "tasklist";
			// CSV output without a header. The first field is the quoted image name, compared with
			// "<component>.exe" in quotes.
			args = new String[] { "tasklist", "/fo", "csv", "/fi",
					"\"Imagename eq " + params_.getC3NetComponent() + ".exe\"",
					"/nh" };
		} else if (JC3ApiUtils.isOsLinux()) {
			// Check by looking for the process with ps/grep
			cmd = "ps";
			// Run through sh -c so the pipes work. grep -v grep drops grep's own line, and any
			// remaining line counts as a match, including a substring match on the name.
			args = new String[] {
					"sh",
					"-c",
					"ps -ef | grep " + params_.getC3NetComponent()
							+ " | grep -v grep" };
		} else {
			logger_.warn("Cannot check C3NET process : unsupported OS `"
					+ JC3ApiUtils.getOsName() + "'!");
			return false;
		}
		BufferedReader stdInput = null;
		InputStreamReader isr = null;
		Process c3netProcess = null;
		try {
			c3netProcess = JC3ApiUtils.startProcess(logger_, cmd, args, null,
					null);
			isr = new InputStreamReader(c3netProcess.getInputStream());
			stdInput = new BufferedReader(isr);
			String line = null;
			boolean c3netIsStarted = false;
			do {
				line = stdInput.readLine();
				if (line != null && line.length() != 0) {
					if (JC3ApiUtils.isOsLinux() == true) {
						c3netIsStarted = true;
					} else {
						// Unfortunately there is nothing like a grep on
						// Windows
						String splitter = ",";
						String split[] = line.split(splitter);
						if (split != null
								&& split.length > 0
								&& split[0].equals("\""
										+ params_.getC3NetComponent() + ".exe\"")) {
							c3netIsStarted = true;
						}
					}
					if (c3netIsStarted == true) {
						logger_.warn("C3NET process is already running!");
						logger_.warn(line);
						// Returning here still runs the finally block, which waits for the listing
						// process.
						return true;
					}
				}
			} while (line != null);
		} catch (IOException e) {
			logger_.error("C3 NET IOException : " + e);
		} finally {
			try {
				// Wait for the listing process before returning
				if (c3netProcess != null)
					c3netProcess.waitFor();
				if (isr != null)
					isr.close();
				if (stdInput != null)
					stdInput.close();
			} catch (Exception e) {
				logger_.error("C3 NET Exception : " + e);
			}
		}
		return false;
	}

	@Override
	protected boolean doC3NetStop() {
		synchronized (this) {
			return doC3NetStopPriv();
		}
	}

	private boolean doC3NetStopPriv() {

		// A non-local address always returns false, and nothing is halted or destroyed.
		boolean ret = false;
		if (checkC3NetLocalHost("Cannot stop C3NET process :")) {
			ret = c3NetHalt();
			if (C3NET_PROCESS != null) {
				// Wait for C3NET to complete stopping if possible
				if (ret) {
					// The wait happens only when the halt was accepted. Otherwise the process is
					// destroyed at once.
					long timeout = 5000;
					logger_.debug("Waiting for C3NET process to exit for "
							+ timeout / 1000 + "s ...");
					WaitForProcess waitForProcess = new WaitForProcess(
							C3NET_PROCESS);
					waitForProcess.start();
					try {
						waitForProcess.join(timeout);
					} catch (InterruptedException e) {
					}
					// join(timeout) can return while the waiter is still blocked. Interrupting it
					// makes waitFor throw, so the second join ends.
					if (!waitForProcess.normalTermination()) {
						logger_.warn("Abnormal process termination, interrupting now!");
						waitForProcess.interrupt();
						try {
							waitForProcess.join();
						} catch (InterruptedException e) {
						}
					} else {
						logger_.debug("Normal process termination (exit value : "
								+ waitForProcess.exitValue() + ")");
					}
				}
				// Destroyed whether or not it exited on its own.
				C3NET_PROCESS.destroy();
				C3NET_PROCESS = null;
				logger_.debug("C3NET process destroyed");
			}
			// Always true at this point, so a local address reports success whatever halt
			// returned.
			if (C3NET_PROCESS == null) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Inner class that waits for another process without blocking calling
	 * thread
	 * 
	 */
	class WaitForProcess extends Thread {
		/**
		 * The process to wait for
		 */
		Process process_;

		/**
		 * The waitFor() exit value of the process
		 */
		int exitValue_;

		/**
		 * Indicate whenever the waitFor() of the process returned normally
		 */
		boolean normalTermination_;

		/**
		 * Default constructor
		 * 
		 * @param process
		 *            the process to wait for
		 */
		public WaitForProcess(Process process) {
			this.process_ = process;
			// Stays -1 when the wait is interrupted.
			this.exitValue_ = -1;
			this.normalTermination_ = false;
		}

		/**
		 * Return the waitFor() exit value of the process
		 * 
		 * @return the waitFor() exit value of the process
		 */
		public int exitValue() {
			return this.exitValue_;
		}

		/**
		 * Indicate whenever the waitFor() of the process returned normally
		 * 
		 * @return true if the waitFor() of the process returned normally, false
		 *         otherwise
		 */
		public boolean normalTermination() {
			return this.normalTermination_;
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			try {
				exitValue_ = process_.waitFor();
				normalTermination_ = true;
			} catch (InterruptedException e) {
				long duration = System.currentTimeMillis() - start;
				logger_.warn("Process thread received interruption ! ("
						+ duration + "ms spent waiting for process)");
			}
		}
	}
}
