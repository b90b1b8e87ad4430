/*
 * Provides Android-style logging shortcuts that forward each message to the Log4j logger named by
 * the tag. v maps to trace, wtf to fatal, and exception passes the Throwable along with the
 * message. It also defines the log file path, its size limit and its backup count, and builds
 * numbered backup paths from that path.
 */
package fr.zalritia.datas;

import android.os.Environment;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Alias de journalisation s'appuyant sur Log4j.
 */
public class LMBLog {
	
    /**
     * Evaluated once when the class loads, from the external storage root at that moment.
     */
    public final static String LOG_FILE_ABSOLUTE_PATH = Environment.getExternalStorageDirectory()+"/RoverCash/logs/rovercash.log";
	/**
	 * 1048576 bytes is 1024 × 1024.
	 */
	public final static int LOG_FILE_MAX_SIZE = 1048576;//1Mo
	public final static int LOG_FILE_MAXIMUM_BKP_NUMBER = 30;//maximum des log.

    /**
     * Appends "." and the number, so 3 gives a path ending "rovercash.log.3". The number is not
     * checked against LOG_FILE_MAXIMUM_BKP_NUMBER.
     */
    public static String getLogFilePath(int bkpNumber){
        return LOG_FILE_ABSOLUTE_PATH+"."+bkpNumber;
    }

    public static void d(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.debug(message);
    }

    public static void i(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.info(message);
    }

    public static void w(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.warn(message);
    }

    public static void e(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.error(message);
    }

    public static void v(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.trace(message);
    }

    public static void wtf(String TAG, String message) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.fatal(message);
    }

    public static void exception(String TAG, String message, Throwable e) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.error(message, e);
    }

    /**
     * Parameters are joined with single spaces, and no parameters give an empty list. A null array
     * makes StringUtils.join return null, which prints as "null".
     */
    public static void traceIn(String TAG, String methodName, Object... params) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.debug(methodName + " entered with " + StringUtils.join(params, " "));
    }

    /**
     * Uses the same "entered with" wording as traceIn, followed by the string form of returnValue.
     */
    public static void traceOut(String TAG, String methodName, Object returnValue, Object... params) {
        Logger tmp = Logger.getLogger(TAG);
        tmp.debug(methodName + " entered with " + StringUtils.join(params, " ") + " returned " + returnValue);
    }
}
