package com.alnolix.de.jlog;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

/**
 * LogRecord filter to find out log records from specified thread of from specified logger.
 */
public class ThreadNameFilter implements Filter
{

    /**
     * Matched as a prefix, so "com.a" also passes records from "com.ab".
     */
    private String loggerName_;

    private int threadId_;

    private boolean filterThreadId_;

    /**
     * LogRecord filter to find out log records from specified thread of from specified logger using only loggerName.
     * @param loggerName selects all log records issued from this logger.
     */
    public ThreadNameFilter(String loggerName)
    {
        this.loggerName_ = loggerName;
        // The thread id is ignored because filterThreadId_ is false.
        this.threadId_ = 0;
        this.filterThreadId_ = false;
    }

    /**
     * LogRecord filter to find out log records from specified thread of from specified logger using both logger name and thread Id.
     * @param loggerName selects all log records issued from this logger.
     * @param threadId selects all log records issued from this thread id
     */
    public ThreadNameFilter(String loggerName, int threadId)
    {
        this.loggerName_ = loggerName;
        this.threadId_ = threadId;
        this.filterThreadId_ = true;
    }


    /**
     * Either test is enough: a matching thread id (only when one was given) or a logger name that
     * starts with loggerName_. A null record, or a null name on either side, fails the name test.
     */
    public boolean isLoggable(LogRecord record)
    {
        boolean loggable = false;

        if (record != null)
        {
            if (this.filterThreadId_ && record.getThreadID() == this.threadId_)
            {
                loggable = true;
            }
            else if (this.loggerName_ != null && record.getLoggerName() != null && record.getLoggerName().startsWith(this.loggerName_))
            {
                loggable = true;
            }
        }

        return loggable;
    }

}
