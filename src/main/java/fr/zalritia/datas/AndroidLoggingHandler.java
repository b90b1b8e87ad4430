/*
 * Bridges java.util.logging to Android's Log. reset installs a handler as the root logger's only
 * handler at level ALL. From then on every record reaching the root goes to publish, which maps
 * its level to a Log priority and prints it.
 */
package fr.zalritia.datas;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Sends java.util.logging records (used by libraries) to the Android log.
 */
public class AndroidLoggingHandler extends Handler {

    /**
     * Makes the given handler the only one of the root logger, for every level.
     */
    public static void reset(Handler rootHandler) {
        // The empty name is the root logger's name, which every logger forwards to by default.
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        // Removing the existing handlers keeps records from being printed twice.
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        rootLogger.addHandler(rootHandler);
        // With the root at ALL, any filtering is left to the handler's own level.
        rootLogger.setLevel(Level.ALL);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName() == null ? "null" : record.getLoggerName();
        // Android log tags are limited to 23 characters, so the end of a long dotted logger name
        // is kept, its most specific part.
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        int level = record.getLevel().intValue();
        // SEVERE maps to ERROR, WARNING to WARN, INFO to INFO, and CONFIG, FINE and finer levels
        // to DEBUG.
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        String message = record.getMessage();
        if (record.getThrown() != null) {
            message += '\n' + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority, tag, message);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
