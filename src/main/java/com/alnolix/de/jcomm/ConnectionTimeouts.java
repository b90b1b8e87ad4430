package com.alnolix.de.jcomm;

/**
 * The timeouts of one read or write: the whole operation may take the total timeout, and once
 * data has moved, the next byte must follow within the byte (intercharacter) timeout.
 * The caller reports the time spent on each transfer that moved data with
 * reduceLeftTotalTimeoutBy; getCurrentTimeout then tells how long to wait for more.
 */
public class ConnectionTimeouts {

    protected long totalTimeout_;
    protected long byteTimeout_;
    protected long leftTotalTimeout_;
    protected long currentTimeout_;

    public ConnectionTimeouts(long totalTimeout, long byteTimeout) {
        totalTimeout_ = totalTimeout;
        byteTimeout_ = byteTimeout;
        leftTotalTimeout_ = totalTimeout;
        // nothing moved yet: the whole total timeout may be waited
        currentTimeout_ = totalTimeout;
    }

    /**
     * @return how long to wait now, in ms: the left total timeout before the first byte, the
     *         byte timeout (at most the left total) after it; never negative
     */
    public long getCurrentTimeout() {
        return (currentTimeout_ < 0) ? 0 : currentTimeout_;
    }

    /**
     * Data moved after elapsed ms: the total shrinks and the next wait is a byte timeout.
     */
    public void reduceLeftTotalTimeoutBy(long elapsed) {
        leftTotalTimeout_ -= elapsed;
        currentTimeout_ = Math.min(byteTimeout_, leftTotalTimeout_);
    }

    public boolean isTimedout() {
        return leftTotalTimeout_ <= 0;
    }
}
