package com.alnolix.de.jutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

/**
 * This class allows implementation of an easy to use timeout timer that has some useful
 * support methods.
 */
public class Timer {
    /**
     * These sit at the top of the unsigned 32-bit range. restart special-cases only
     * INFINITE_MILLISECS. MAX_MILLISECS is the largest remaining time getTimeRemaining will
     * report.
     */
    static final long MAX_MILLISECS     = 0xfffffffdL;
    static final long DEFAULT_MILLISECS = 0xfffffffeL;
    static final long INFINITE_MILLISECS = 0xffffffffL;    // The least likely time interval to occur in real life.
    private static SimpleDateFormat SDF = new SimpleDateFormat("HH:mm:ss.SSS");

    protected boolean infinite_;
    protected long    expires_;
    protected Logger  timerLog_ = Logger.getLogger("com.alnolix.de.jutils");
    protected String  timerName_;

    /**
     * Constructor.
     * 
     * @param timerName Name for the timer, as used for log entries
     * @param timeoutMillis timeout for this timer in milliseconds
     */
    public Timer(String timerName, long timeoutMillis) {
        timerName_ = timerName;
        restart(timeoutMillis);
    }

    /**
     * Constructor.
     * Uses a default timer name.
     * 
     * @param timeoutMillis timeout for this timer in milliseconds
     */
    public Timer(long timeoutMillis) {
        this("(Anonymous) Timer", timeoutMillis);
    }
   
    /**
     * Returns the actual time remaining in this timer.
     * 
     * @return milliseconds the timer still has to run (or an infinite value)
     */
    public long getTimeRemaining() {
        long result;
        synchronized (this) {
            // An infinite timer reports INFINITE_MILLISECS rather than a computed difference.
            if (infinite_ == true) {
                return INFINITE_MILLISECS;
            }
        }
        long currentTime = System.currentTimeMillis();
        // Check for overflow
        synchronized (this) {
            // A remaining time above MAX_MILLISECS, e.g. after restart(0x100000000L), throws
            // instead of being returned. An expiry already in the past, including one from a
            // negative timeout, gives 0.
            if (expires_ > currentTime) {
                result = expires_ - currentTime;
                if (result > MAX_MILLISECS) {
                    throw new IllegalStateException("Overflow behind protected Timer interface");
                }
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Returns number of milliseconds since the expected expiry time.
     * 
     * @return ms since expected expiry (or 0 if expiry not yet reached)
     */

    public long getTimeSinceExpired() {
        long copyOfExpiresTime;
        long result = 0;
        synchronized (this) {
            if (infinite_ == true) {
                return 0;
            }
            // The expiry is copied under the lock so that the logging and arithmetic below run
            // without holding it.
            copyOfExpiresTime = this.expires_;
        }
        timerLog_.finest(toString());
        long currentTime = System.currentTimeMillis();
        if (currentTime >= copyOfExpiresTime) {
            result = currentTime - copyOfExpiresTime ;
        }
        return result;
    }
    
    /**
     * Whether the time has expired for this timer.
     * 
     * @return true if expired, false if not
     */
    public boolean isExpired() {
        long copyOfExpiresTime;
        synchronized (this) {
            if (infinite_ == true) {
                return false;
            }
            copyOfExpiresTime = this.expires_;
        }
        long currentTime = System.currentTimeMillis();
        timerLog_.finest(toString());
        // An expiry exactly equal to the current time already counts as expired.
        if (copyOfExpiresTime <= currentTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a descriptive string for a timer object
     * 
     * @return description
     */
    
    public String toString() {
        // The current time is read before the lock, so "ms left" and "ms ago" are relative to this
        // moment.
        long currentTime = System.currentTimeMillis();
        long copyOfExpiresTime;
        synchronized (this) {
            if (infinite_ == true) {
                return "Timer will expire never";
            }
            copyOfExpiresTime = this.expires_;
        }
        if (copyOfExpiresTime > currentTime) {
            return (timerName_ + " not expired (will expire at " + formattedTime(copyOfExpiresTime) +
            ", now is " + formattedTime(currentTime) + "), " + (copyOfExpiresTime - currentTime) + " ms left");
        } else {
            return (timerName_ + " expired (at " + formattedTime(copyOfExpiresTime) +  
                ", now is " + formattedTime(currentTime) + "), " + (currentTime - copyOfExpiresTime) + " ms ago");
        }
    }

    /**
     * Starts the timeout with the given timeout
     * 
     * @param timeoutMillis timeout for this timer in milliseconds
     */
    public void restart(long timeoutMillis) {
        long expires;
        // Only this exact value means "never expires". Any other value is added to the current
        // time.
        if (timeoutMillis == INFINITE_MILLISECS) {
            synchronized (this) {
                infinite_ = true;
                expires_ = INFINITE_MILLISECS;
            }
        } else {
            long currentTime = System.currentTimeMillis();
            infinite_ = false;
            expires = currentTime + timeoutMillis;
            synchronized (this) {
                expires_ = expires;
            }
        }
    }

    /********************************************************************************
     * convenience Stuff below
     *******************************************************************************/

    /**
     * Starts a delay for the specified time.
     *
     * @param timeoutMillis timeout for this timer in milliseconds
     */
    public static void delay(long timeoutMillis) {
        // Blocks the calling thread for about timeoutMillis ms. Zero or a negative value returns
        // at once, and INFINITE_MILLISECS never returns.
        new Timer(Long.toString(timeoutMillis)+"ms Delay Timer", timeoutMillis).waitUntilExpired();
    }

    /**
     * Waits until this timer has expired, ignoring interrupts
     */
    
    public void waitUntilExpired() {
        try {
            Thread.sleep(getTimeRemaining());
        } catch (InterruptedException ie) {
            /* nothing */
        }
        // Sleep may end early or be interrupted, so expiry is checked again. Interrupts are
        // swallowed. An infinite timer never reports expiry, so for one this loop does not end.
        while (isExpired() == false) {
            try {
                Thread.sleep(getTimeRemaining());
            } catch (InterruptedException ie) {
                /* nothing */
            }
        }
    }

    protected String formattedTime(long millis) {
        Date d = new Date(millis);
        // Only the local time of day is shown, e.g. "14:03:07.250"; the date is dropped.
        return SDF.format(d);
    }
}
