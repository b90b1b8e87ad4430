package com.alnolix.de.jcomm;

/**
 * ConnectionTimeouts that measure the elapsed time themselves: after each wait the caller tells
 * only whether data came (updateCurrentTimeout). A wait without data also uses up the byte
 * timeout, so the operation ends when either timeout has run out.
 */
public class ConnectionTimeoutsAuto extends ConnectionTimeouts {

    private long lastUpdate_;

    /**
     * @param totalTimeout total timeout of the operation in ms
     * @param byteTimeout intercharacter timeout in ms
     */
    public ConnectionTimeoutsAuto(long totalTimeout, long byteTimeout) {
        super(totalTimeout, byteTimeout);
        lastUpdate_ = System.currentTimeMillis();
    }

    /** A zero total timeout asks for what is already there, without waiting. */
    public boolean isZero() {
        return totalTimeout_ == 0;
    }

    /**
     * Accounts the time since the last update.
     *
     * @param dataReceived whether the last wait delivered data
     */
    public void updateCurrentTimeout(boolean dataReceived) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastUpdate_;
        lastUpdate_ = now;
        if (dataReceived) {
            reduceLeftTotalTimeoutBy(elapsed);
        } else {
            leftTotalTimeout_ -= elapsed;
            currentTimeout_ = Math.min(currentTimeout_ - elapsed, leftTotalTimeout_);
        }
    }

    public boolean isTimedout() {
        return leftTotalTimeout_ <= 0 || currentTimeout_ <= 0;
    }
}
