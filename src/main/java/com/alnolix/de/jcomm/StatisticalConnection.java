package com.alnolix.de.jcomm;

import com.alnolix.de.jutils.ByteBuffer;

/**
 * A communication component/connection used to collect and provide statistical data
 * like bytes transmitted, bandwidth etc.
 */
public class StatisticalConnection extends ConnectionDecorator {
  private int bytesRead_ = 0;
  private int bytesWritten_ = 0;

  private boolean active_ = false;
  private long activated_ = 0;
  private long activeTime_ = 0;

  public StatisticalConnection(Connection connection) throws CommException {
    // call superclass constructor:
    super(connection);

    // create decorator name:
    decoratorName_ = "StatisticalConnection (";
    decoratorName_ += getConnectionName();
    decoratorName_ += ")";
  }

  /**
   * Destroys this connection by calling the same method on underlying
   * connection, so don't change this implementation.
   * @throws CommException comm failure
   */
  public void destroy() throws CommException {
    super.destroy();
  }

  /**
   * Returns a string representation of this connection.
   * @return string representation
   */
  public String toString() {
    // create a descriptive string for plugged connection:
    String stringDescr = decoratorName_;

    // create string...
    stringDescr += " ";
    stringDescr += bytesRead_;
    stringDescr += " bytes read, ";
    stringDescr += bytesWritten_;
    stringDescr += " bytes written";

    return stringDescr;
  }

  /**
   * Handles a specific command message (or notification);
   * may return a response in resp, if necessary.
   * This is more or less a control/configuration-method for this component.
   * Nethertheless, this method/concept is open enough to do all kinds
   * of things you probably need:
   * <dl>
   * <dt>"activate"</dt>
   * <dd>Activate the statistical stuff</dd>
   * <dt>"deactivate"</dt>
   * <dd>Deactive the statistical stuff</dd>
   * </dl>
   * @param command the command or notification
   * @param param parameter of the command
   * @param param2 further parameter of the command
   * @param response response of the command; may be null if no response required
   * @throws CommException communication error
   */
  protected synchronized void doHandleMessage(String command, String param, ByteBuffer param2, ByteBuffer response) throws CommException {
    // Commands other than "stats" are ignored here; for "stats", param must be non-null.
    if (command.compareToIgnoreCase("stats") == 0) {
      if (param.compareToIgnoreCase("activate") == 0) {
        activate();
      } else if (param.compareToIgnoreCase("deactivate") == 0) {
        deActivate();
      } else {
        // don't silently ignore commands which are not handled by this component...
        CommException ce = new CommException(getName());
        ce.appendInfo("handleMessage(\"" + command + "\", \"" + param + "\", ...)" + ": command is invalid (not supported)");
        throw ce;
      }
    }
  }

  /**
   * Reads up to count number of bytes from plugged connection into the buffer.
   * @param buffer buffer for reading data into, should be large enough...
   * @param count number of bytes to read at most
   * @return number of bytes read
   * @throws CommException communication failure, see message for details
   */
  protected int doRead(byte[] buffer, int count) throws CommException {
    // activate statistic component:
    activate();

    // read data; this may block until finished.
    int bytesRead = super.doRead(buffer, count);

    // The blocking read above runs without holding this monitor, so other threads can still query
    // the statistics meanwhile; only the counter update is locked.
    synchronized (this) {
      bytesRead_ += bytesRead;

      return bytesRead;
    }
  }

  /**
   * Write all data contained in buffer to plugged connection.
   * @param buffer buffer containing data to write
   * @return number of bytes written
   * @throws CommException communication error
   */
  protected int doWrite(byte[] buffer) throws CommException {
    // activate statistic component:
    activate();

    // write data; this may block until finished.
    int bytesWritten = super.doWrite(buffer);

    // Like doRead, the write itself runs outside the lock and only the counter update is locked.
    synchronized (this) {
      bytesWritten_ += bytesWritten;

      return bytesWritten;
    }
  }

  /**
   * Does nothing.
   * @exception CommException communication error
   */
  protected synchronized void doClear() throws CommException {
  }

  /**
   * Returns the number of bytes already read.
   * @return number of read bytes
   */
  public synchronized int getBytesRead() {
    return bytesRead_;
  }

  /**
   * Returns the number of bytes already sent.
   * @return number of written bytes
   */
  public synchronized int getBytesWritten() {
    return bytesWritten_;
  }

  /**
   * Starts the statistics.
   */
  public synchronized void activate() {
    // Repeated activation keeps the original start time.
    if (active_ == false) {
      activated_ = System.currentTimeMillis();

      active_ = true;
    }
  }

  /**
   * Stops the statistics.
   */
  public synchronized void deActivate() {
    if (active_) {
      // Only a running interval is added, so repeated deactivation keeps the total unchanged.
      activeTime_ += System.currentTimeMillis() - activated_;

      active_ = false;
    }
  }

  /**
   * Returns the "active time" of this connection.
   * @return "active time"
   */
  public synchronized long getActiveTime() {
    if (active_ == false) {
      return activeTime_;
    } else {
      // While active, the interval still running since the last activation is added to the closed
      // intervals.
      return activeTime_ + System.currentTimeMillis() - activated_;
    }
  }

  /**
   * Pretty prints a number.
   * @param b number
   * @return string representation of number
   */
  public static String formatBandwidth(float b) {
    String s = "";

    // Units are 1024-based; e.g. 204800 bytes/sec is shown as "200.0 KB/sec".
    if (b > 100f * 1024f * 1024f) {
      s += b/1024f/1024f;
      s += " MB/sec";
    } else if (b > 100f * 1024f) {
      s += b/1024f;
      s += " KB/sec";
    } else if (b > 100f) {
      s += b;
      s += " Byte/sec";
    } else {
      // Rates of 100 bytes/sec or less are shown per minute; e.g. 2 bytes/sec is shown as "120.0
      // Byte/min".
      s += b*60f;
      s += " Byte/min";
    }

    return s;
  }

  /**
   * Returns the number of bytes read per second.
   * @return bytes per second
   */
  public float getBytesReadPerSecond() {
    float s = getActiveTime() / 1000f;
    // Active time is floored at half a second, which avoids dividing by zero and damps early
    // spikes; e.g. 1000 bytes after 0.1 s gives 2000 bytes/sec, not 10000.
    if (s < 0.5) {
      s = 0.5f;
    }
    return getBytesRead() / s;
  }

  /**
   * Returns the number of bytes written per second
   * @return bytes written per second
   */
  public float getBytesWrittenPerSecond() {
    float s = getActiveTime() / 1000f;
    // Same half-second floor as for reads.
    if (s < 0.5) {
      s = 0.5f;
    }
    return getBytesWritten() / s;
  }

  /**
   * Returns a string representation of the current bandwidth used.
   * @return bandwidth in human-readable form
   */
  public String getBandwidth() {
    String band = "";

    band += formatBandwidth(getBytesReadPerSecond());
    band += " in";
    band += ", ";
    band += formatBandwidth(getBytesWrittenPerSecond());
    band += " out";

    return band;
  }

}
