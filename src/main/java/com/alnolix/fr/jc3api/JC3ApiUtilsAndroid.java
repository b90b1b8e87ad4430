package com.alnolix.fr.jc3api;

import android.content.Context;
import android.os.Environment;

import com.alnolix.fr.jc3api.log4j.LogConfigurator;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Android helpers: where the log file and the default c3config live, and how log4j is set up for
 * this platform.
 */
public class JC3ApiUtilsAndroid implements JC3ApiConstants {
	/**
	 * Indicate whenever the external storage is writable
	 * 
	 * @return true if the external storage is writable, false otherwise
	 */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/**
	 * Get the external home directory (accessible through the file manager)
	 * 
	 * @return the external home directory (accessible through the file manager)
	 */
	public static String getExternalHomeDirectory(Context context) {
		// Call only while external storage is mounted: Android returns null from
		// getExternalFilesDir otherwise, and getAbsolutePath would then throw.
		return context.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * Get the internal home directory of the application
	 * 
	 * @return the internal home directory of the application
	 */
	public static String getInternalHomeDirectory(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	/**
	 * Writes to jc3api.log under the external files dir when it is mounted, or else under the
	 * internal files dir, and also to logcat.
	 */
	public static Logger getAndroidLogger(Context context, Level level)
			throws IOException {
		LogConfigurator configurator = new LogConfigurator();
		configurator.setRootLevel(level);
		String home = (isExternalStorageWritable() == true ? getExternalHomeDirectory(context)
				: getInternalHomeDirectory(context));
		String filename = home + File.separator + "jc3api.log";
		configurator.setFileName(filename);
		configurator.setFilePattern("[%d{dd/MM/yyyy HH:mm:ss.SSS}] %-5p [%-9t]"
				+ " - %m%n");
		configurator.setLogCatPattern("%m%n");
		// Tag carries the Android package version, for example "JC3Api_1.8.0".
		configurator.setLogCatTagPattern("JC3Api_"
				+ JC3ApiVersionAndroid.getVersion());
		// Keeps org.apache loggers at ERROR whatever the root level is.
		configurator.setLevel("org.apache", Level.ERROR);
		configurator.configure();

		Logger logger = Logger.getLogger(JC3ApiUtilsAndroid.class);
		logger.info(
				"Android logger initialized ("
						+ configurator.getFileName()
						+ ") - Root Logger level is set to "
						+ configurator.getRootLevel()
						.toString());
		return logger;
	}

	/**
	 * An empty level string keeps INFO. log4j's toLevel turns a name it does not know into DEBUG.
	 */
	public static Logger getAndroidLogger(Context context, JC3ApiParams params)
			throws IOException {
		Level level = Level.INFO;
		String log4j_level = params.getLog4jLevel();
		if (!log4j_level.equals("")) {
			level = Level.toLevel(log4j_level);
		}
		return getAndroidLogger(context, level);
	}

	public static Logger getAndroidLogger(Context context) throws IOException {
		return getAndroidLogger(context, Level.INFO);
	}

	/**
	 * Create a c3config file in the given directory on the Android platform.
	 * The c3config file is filled with the TLV particular to Android platform.
	 * <br>
	 * If a c3config file already exists at this location, then its content is
	 * not modified.
	 * 
	 * @param directory
	 *            the directory in which the c3config shall be created
	 * @return true if the c3config file exists at the end of this method,
	 *         false otherwise
	 */
	public static boolean createAndroidDefaultC3Config(String directory) {
		boolean success = false;
		// An existing file is kept as it is, even if its content differs from the defaults below.
		File c3config = new File(directory + FS + "c3config");
		if (c3config.exists()) {
			return true;
		}
		StringBuilder content = new StringBuilder();
		content.append("AXIS_OFF=5" + "\n");
		content.append("TIME_OUT_IP=7" + "\n");
		content.append("TIME_OUT_CNX=20" + "\n");
		content.append("TCP_COM=socket localhost 9599" + "\n");
		content.append("TIMEOUT_P9_INTER_FRAME=5000" + "\n");
		content.append("TELIUM_TELECH_DIR=package.zip" + "\n");
		content.append("CARTES=ADM EMV SSC" + "\n");
		content.append("8208=ADM 0 q # 0001" + "\n");
		content.append("0293=AME 6 2 # 0107" + "\n");
		content.append("0193=EMV T E # 0107" + "\n");
		content.append("0195=SSC J Z # 0107" + "\n");
		content.append("CARTE_TEST=1" + "\n");
		content.append("CHECK_INSERT=0" + "\n");
		content.append("WAIT_REMOVE_CARD=1" + "\n");
		content.append("TIMEOUT_CARTE=60" + "\n");
		content.append("LPR_COM=receipt" + "\n");
		content.append("LPR_LINE=1" + "\n");
		content.append("PRINTER_MODE=0" + "\n");
		content.append("TICKET_COMM=0" + "\n");
		content.append("TICKET_TNA=1" + "\n");
		content.append("TICKET_TNA_OFF=1" + "\n");
		content.append("REPOS_1=   C3Driver" + "\n");
		content.append("REPOS_2=   INGENICO" + "\n");
		content.append("AUTOMATE=0" + "\n");
		content.append("ICL_MODE=1" + "\n");
		content.append("P9_DISPLAY_DELAY=1" + "\n");
		content.append("CALLBACK_PRINT_SUPPORT=1" + "\n");
		content.append("EXTENDED_C3API_SUPPORT=0" + "\n");
		content.append("CODE_LANGUE=fr" + "\n");
		content.append("TRACE=5" + "\n");
		content.append("TRACE_PURGE=10" + "\n");
		// The result is whatever saveC3Config reports; no file is written when one already exists.
		success = JC3ApiUtils.saveC3Config(directory, content.toString());
		return success;
	}
}
