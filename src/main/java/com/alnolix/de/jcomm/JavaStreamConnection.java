package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connection that communicates via Java (IO) Streams.  This is a very simple connection
 * that communicates via Java Streams and therefore provides no timeout capabilities of its own.
 *
 * <p>Since Java streams do not have any timeouts, all timeout calculations are implemented
 * against the system clock. This is imprecise and inefficient - anyway, using this connection
 * is only recommended for small capacities and situations where extreme precision is not
 * necessary<p>
 */
public class JavaStreamConnection extends ConcreteConnectionBase {

    // private members
    private InputStream input_;
    private OutputStream output_;

    private String name_;
    private boolean eofRead_;
    private long maxDeviation_;  // max. deviation between calculated and measured system clock

    /** set to 5, 10 or 20 ms time base for polling/sleeping */
    private int pollBase_;


    /** logger for the com.alnolix.de.jcomm.stream package */
    protected Logger streamLogger_;


    /**
     * Constructor - creates a JavaStreamConnection for a pair of Java input and output streams
     *
     * @param input InputStream where the data is read from
     * @param output OutputStream where the data is written to
     *
     * @throws CommException 
     */
    public JavaStreamConnection(InputStream input, OutputStream output) throws CommException {
        // Defaults are 60 000 ms total and 6 000 ms intercharacter, for both read and write.
        super (60 * 1000, 6 * 1000, 60 * 1000, 6 * 1000, null);  // default 60 sec total and 6 sec intercharacter times
        construct(input, output);
    }



    /**
     * Constructor - creates a JavaStreamConnection for a pair of Java input and output streams
     *
     * @param input InputStream where the data is read from
     * @param output OutputStream where the data is written to
     * @param readTotalTimeoutMS Initial Read total time-out in milliseconds
     * @param readInterCharTimeoutMS Initial Read inter-character time-out in ms
     * @param writeTotalTimeoutMS Initial Write total time-out in ms
     * @param writeInterCharTimeoutMS Initial Write inter-character time-out in ms
     *
     * @throws CommException 
     */
    public JavaStreamConnection(InputStream input, OutputStream output, long readTotalTimeoutMS, long readInterCharTimeoutMS, long writeTotalTimeoutMS, long writeInterCharTimeoutMS)
    throws CommException {
        super (readTotalTimeoutMS, readInterCharTimeoutMS, writeTotalTimeoutMS, writeInterCharTimeoutMS, null);
        construct(input, output);
    }


    /**
     * Construct the JavaStreamConnection
     *
     * @param input InputStream where the data is read from
     * @param output OutputStream where the data is written to
     */
    protected void construct(InputStream input, OutputStream output) {
        // init data
        input_ = input;
        output_ = output;
        // The logger must exist before estimatePollBase runs, because that method logs through
        // streamLogger_.
        streamLogger_ = Logger.getLogger("com.alnolix.de.jcomm.stream");
        streamLogger_.finest("*** It is recommended to set the logger `com.alnolix.de.jcomm.stream'" + " to level "
                             + "`Fine' or at least `Finer' to avoid poll-logging.");
        name_ = "javastream";
        eofRead_ = false;
        maxDeviation_ = 0;  // will be estimated below
        pollBase_ = 10;     // will be estimated below
        // Both fields are overwritten here, so the values set just above only matter if an
        // override leaves them untouched.
        estimatePollBase();
        // With the estimatePollBase shown, maxDeviation_ is already clamped to 0..100, so this
        // warning can only fire from an override.
        if ((maxDeviation_ < 0) || (maxDeviation_ > 100)) {
            streamLogger_.info("warning, strange maxDeviation_ (" + maxDeviation_ + " ms)"
                               + ", probably this won't work well");
        }
        // The estimatePollBase shown only yields 5, 10 or 20, which always passes this check.
        if ((pollBase_ < 2) || (pollBase_ > 100)) {
            streamLogger_.info("warning, strange pollBase_ (" + pollBase_ + " ms)"
                               + ", probably this won't work well");
        }
        // With the estimatePollBase shown this never fires. A poll base of 5 implies a deviation
        // of at most 8, a base of 10 at most 48, and a base of 20 a deviation capped at 100, below
        // 200.
        if ((pollBase_ * 10) < maxDeviation_) {
            streamLogger_.info("warning, 10 * pollBase_ (" + (pollBase_ * 10) + " ms)"
                               + " is less than maxDeviation_ (" + maxDeviation_ + " ms)"
                               + ", probably this won't work well");
        }
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("JavaStreamConnection " + name_
                + " constructed (" + " poll base = " + pollBase_ + " ms" + ")");
    }


    /**
     * Estimate the poll base, used in doConcreteRead when polling the InputStream for
     * the number of available bytes.<p>
     *
     * <i>Implementation notes:</i><br>
     * This routine will call Thread.sleep(1) for 3 times and assess the time elapsed in order to
     * find the timer granularity of this system. With a fine granularity it is reasonable
     * to poll quite often. With a coarse granularity the accuracy is lower
     * (i.e. larger deviation between calculated and measured system clock) because
     * the system clock lapses with long leaps, so a larger poll base is used.
     */
    protected void estimatePollBase() {
        // Worked example: three sleeps taking 45 ms in all gives 15 ms per sleep, so pollBase_ is
        // 10 and maxDeviation_ is 14. An interrupt ends the loop early, but elapsed is still
        // divided by 3.
        long start = System.currentTimeMillis();
        int i;
        for (i = 0; i < 3; i += 1) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException ex) {
                break;
            }
        }
        long elapsed = System.currentTimeMillis() - start;
        if ((elapsed / 3) < 10) {
            pollBase_ = 5;
        } else if ((elapsed / 3) < 50) {
            pollBase_ = 10;
        } else {
            pollBase_ = 20;
        }
        // This is the time one sleep(1) really took, minus the 1 ms asked for, using integer
        // division.
        maxDeviation_ = (elapsed / 3) - 1;
        // An elapsed time under 3 ms gives 0 - 1 = -1 here.
        if (maxDeviation_ < 0) {
            streamLogger_.info("calculated negative timing deviation (" + maxDeviation_ + ")"
                               + " - this should be"
                               + " impossible! Using zero deviation instead.");
            maxDeviation_ = 0;
        }
        if (maxDeviation_ > 100) {
            streamLogger_.info("calculated timing deviation (" + maxDeviation_ + ")"
                               + " is larger that 100 ms."
                               + " This looks strange. For safety the value is limited"
                               + " to 100 ms.");
            maxDeviation_ = 100;
        }
        streamLogger_.finest(" poll base = " + pollBase_ + " ms"
                             + " (elapsed = " + elapsed + " ms)"
                             + " --> poll delay between " + (pollBase_ * 2) + " and "
                             + (pollBase_ * 25) + " ms"
                             + " (timing deviation = " + maxDeviation_ + " ms)");
    }


    /**
     * Shut down the connection and deallocate any resources held by the connection
     *
     * @throws CommException 
     */
    public void destroy() throws CommException {
        super.destroy();
        Logger.getLogger("com.alnolix.de.jcomm.ctrl").finest("JavaStreamConnection destroyed");
    }


    /**
     * Pass a message to the physical connection. <br>
     *
     * The command "stream" is rejected as not supported.
     *
     * @param command command "pattern" matched
     * @param parameters parameters passed to the command
     * @param requestData pointer to additional request data
     * @param responseData pointer to additional response data
     *
     * @throws CommException if the message was recognized,
     * but an error occured while processing the command.
     *
     * @throws NullPointerException if command is null
     */
    public void handleMessage(String command, String parameters, ByteBuffer requestData,
                              ByteBuffer responseData) throws CommException {
        // The base class sees every message first; only afterwards is "stream" rejected, matched
        // case-insensitively. A null command fails at compareToIgnoreCase.
        super.handleMessage (command, parameters, requestData, responseData);
        if (command.compareToIgnoreCase("stream") == 0) {
            CommException ex = new CommException(getName());
            ex.appendInfo("handleMessage(\"" + command + "\", \"" + parameters + "\", ...)" + ": command is invalid (not supported)");
            throw ex;
        }
    }


    /**
     * Get the name of the Connection
     *
     * @return name of the connection
     *
     * @throws CommException 
     */
    public String getName() throws CommException {
        return name_;
    }


    /**
     * Get all information on the currently established physical connection. The meaning of Protocol,
     * IDNumber and DeviceID depends on the (kind of) connection.<br>
     * Not all of these parameters make sense in every physical connection. In those cases, the
     * value is returned as an empty string.
     *
     * @param sConnName buffer where the name of the connection (= chip name) will be written to
     * @param sProtocol buffer where the name of the protocol will be written to
     * @param sIdNumber buffer where the id number ("serial no") will be written to
     * @param sDeviceId buffer where the device id ("dsid") will be written to
     *
     * @throws CommException 
     */
    public void getNetworkInfo(StringBuffer sConnName, StringBuffer sProtocol,
                               StringBuffer sIdNumber, StringBuffer sDeviceId)
    throws CommException {
        // Each buffer's whole content is replaced, not appended to. sDeviceId keeps whatever the
        // caller put in it.
        sConnName.replace(0, sConnName.length(), "javastream");
        sProtocol.replace(0, sProtocol.length(), "");
        sIdNumber.replace(0, sIdNumber.length(), "");
        // sDeviceId is not being touched
    }


    /**
     * Decide whether a buffer should be written in single bytes or not.<br>
     *
     * If not in single mode, all buffer is written in one "chunk", i.e. with a call to
     * writeBytes. Otherwise, the buffer is written byte by byte to ensure that all bytes are
     * written before a time-out but the data might be less if less than the buffer size had been
     * written in time.<br>
     *
     * @param buffer [IN] Buffer to be written.
     * @param timer [IN] Write time-outs of the connection.
     *
     * @return true for single byte mode
     */
    protected boolean getWriteMode(byte[] buffer, ConnectionTimeouts timer) {
        // Single-byte mode is used only for buffers of at most 12 bytes with a current timeout of
        // at most 10 s. An 8-byte buffer with 5 s left is written byte by byte; a 13-byte buffer
        // goes in one chunk.
        boolean singleByteMode = true;
        if (buffer.length > 12) {  // >12
            streamLogger_.fine("getWriteMode long buffer (" + buffer.length + " > 12 bytes) will "
                               + " write in one chunk!");
            singleByteMode = false;
        }
        if (timer.getCurrentTimeout() > 10 * 1000) {
            streamLogger_.fine("getWriteMode long timeouts (" + timer.getCurrentTimeout() + " > 10 sec): will"
                               + " write in one chunk!");
            singleByteMode = false;
        }
        return (singleByteMode);
    }


    /**
     * Perform a write operation on the physical connection and return the number
     * of bytes effectively transmitted. Timeout management is done at an upper level.<p>
     *
     * If an error occurs during writing bytes to the physical connection, an exception will
     * be thrown.
     *
     * @return Number of transmitted bytes
     *
     * @param buffer [IN] Data buffer to be written to the connection
     *
     * @throws CommException on any (communication) error.
     */
    protected int doConcreteWrite(byte[] buffer) throws CommException {
        int writtenBytes = 0;
        ConnectionTimeouts timer = getWriteTimeouts();
        boolean singleByteMode = getWriteMode(buffer, timer);
        long startMs = System.currentTimeMillis();
        if (singleByteMode) {
            // Each byte is flushed on its own so the timeout can be checked between bytes. The
            // check comes after the write, so at least one byte goes out even with the timer
            // already expired. A timeout stops the loop and returns a partial count.
            for (int i = 0; i < buffer.length; i += 1) {  // for each byte do...
                try {
                    long start = System.currentTimeMillis();
                    output_.write(buffer[i]);
                    output_.flush();
                    writtenBytes += 1;
                    long now = System.currentTimeMillis();
                    long elapsed = now - start;
                    long totalMs = now - startMs;
                    // Only the time spent on this byte is charged, so the timer shrinks by the sum
                    // of the per-byte times.
                    timer.reduceLeftTotalTimeoutBy(elapsed);
                    if (streamLogger_.isLoggable(Level.FINEST)) {
                        streamLogger_.finest("doConcreteWrite in loop " + 0 + ":"
                                             + " wrote a byte" + " (" + LogUtil.getBinaryToHexStr(buffer, writtenBytes - 1, 1)
                                             + "), elapsed = " + elapsed + " ms" + " (left intercharacter timeout = " + timer.getCurrentTimeout() + " ms"
                                             + ", elapsed total = " + totalMs + "ms" + ")");
                    }
                } catch (IOException ex) {
                    streamLogger_.finest("doConcreteWrite: IOException: " + ex);
                    throw new CommException(ex, getName());
                }
                if (timer.isTimedout()) {
                    break;
                }
            }
            if (writtenBytes == buffer.length) {
                streamLogger_.finest("buffer written completely --> done.");
            }
        } else {
            // write the whole buffer in one chunk
            try {
                // In chunk mode there is no timeout check at all. The call lasts as long as the
                // stream takes to accept and flush the data, and the timer is not reduced in this
                // branch.
                output_.write(buffer);
                output_.flush();
                long elapsed = System.currentTimeMillis() - startMs;
                if (streamLogger_.isLoggable(Level.FINEST)) {
                    streamLogger_.finest("doConcreteWrite in one chunk: wrote all " + buffer.length
                                         + " bytes (" + LogUtil.getBinaryToHexStr(buffer, 0, buffer.length) + ")"
                                         + ", elapsed = " + elapsed + "ms");
                }
                writtenBytes = buffer.length;
            } catch (IOException ex) {
                streamLogger_.finest("doConcreteWrite: IOException: " + ex);
                throw new CommException(ex, getName());
            }
        }
        return (writtenBytes);
    }



    /**
     * Perform a read operation on the physical connection and return the number of bytes
     * effectively read.<br>
     * Timeout management is done at an upper level.
     *
     * @param buffer input parameter: buffer to be filled with "raw" (byte) data from the connection.
     * @param bufsize maximum number of bytes to be read into "buffer".
     *
     * @return the number of actually read bytes (bytes in "buffer" array).
     *
     * @throws CommException on any (communication) error. If an end of stream has been read
     * in an earlier call, a {@link ConnectionClosedByPeerException ConnectionClosed-
     * ByPeerException} is thrown.
     */
    protected int doConcreteRead(byte[] buffer, int bufsize) throws CommException {
        // eofRead_ is never reset, so once end of stream is seen, every later read throws.
        if (eofRead_) {
            streamLogger_.finest("doConcreteRead already read EOF --> throwing "
                                 + "ConnectionClosedByPeerException ");
            CommException ex = new ConnectionClosedByPeerException(getName());
            ex.appendInfo("Read EOF, closed by peer.");
            throw ex;
        }
        ConnectionTimeouts timer = getReadTimeouts();
        int bytesReadAllTogether = 0;
        // Each pass polls available() until data arrives or the current timeout runs out. It then
        // reads at most the bytes reported available, so input_.read is not asked for more than
        // the stream announced.
        do {
            long start = System.currentTimeMillis();
            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead (at pos = " + bytesReadAllTogether + " of "
                                     + bufsize + "): " + "left " + ((bytesReadAllTogether == 0) ? "total"
                                     : "intercharacter")
                                     + " timeout = " + timer.getCurrentTimeout() + " ms");
            }
            int available = 0;
            try {
                available = input_.available();
                // poll until there is data available or the timeout has elapsed
                long measured = 0;
                // The timeout is taken once per pass. The polling below counts against this
                // snapshot, not against a live timer.
                long init_timeout = timer.getCurrentTimeout();
                int cyc = 0;
                // Example with pollBase_ 10 and maxDeviation_ 14. With under 54 ms left, it sleeps
                // for the rest. Under 100 ms it sleeps 20 ms, and under 250 ms it sleeps 50 ms.
                // Under 1 000 ms, or during the first 5 cycles, it sleeps 100 ms; otherwise it
                // sleeps 250 ms.
                while ((available == 0) && (measured < init_timeout)) {  // poll available()
                    int sleeptime;
                    // Near the end, it sleeps the remaining time minus half the deviation plus 1,
                    // at least 1 ms. For example, 40 ms left with deviation 14 gives 40 - 7 + 1 =
                    // 34.
                    if ((init_timeout - measured) < ((pollBase_ * 4) + maxDeviation_)) {
                        // close to the timeout: sleep just for the remaining time
                        sleeptime = (int) (init_timeout - measured);
                        if (maxDeviation_ != 0) {
                            sleeptime -= maxDeviation_ / 2;
                            sleeptime += 1;
                        }
                        if (sleeptime < 1) {
                            sleeptime = 1;
                        }
                    } else if ((init_timeout - measured) < (pollBase_ * 10)) {
                        sleeptime = pollBase_ * 2;
                    } else if ((init_timeout - measured) < (pollBase_ * 25)) {
                        sleeptime = pollBase_ * 5;
                    } else if ((((init_timeout - measured) < (pollBase_ * 100)) || (cyc < 5))) {  // long sleeps only after 5 cycles
                        sleeptime = pollBase_ * 10;
                    } else {
                        sleeptime = pollBase_ * 25;
                    }
                    if (streamLogger_.isLoggable(Level.FINEST)) {
                        streamLogger_.finest("doConcreteRead poll in loop " + cyc + ": delayed " + measured
                                             + " ms is less than " + init_timeout + " ms, "
                                             + (init_timeout - measured) + " ms left --> "
                                             + "sleep(" + sleeptime + ")");
                    }
                    long calculated;
                    try {
                        Thread.sleep(sleeptime);
                        // Elapsed time is estimated as the requested sleep plus half the
                        // deviation, avoiding a clock read every cycle.
                        calculated = measured + sleeptime + (maxDeviation_ / 2);
                    } catch (InterruptedException ex) {
                        // An interrupted sleep adds no estimated time; only the next clock sync
                        // counts the time really spent.
                        calculated = measured;
                    }
                    available = input_.available();
                    cyc += 1;
                    // every 10 cycles (or with less than 250 ms left) sync with the system clock
                    if ((cyc % 10 == 0) || ((init_timeout - calculated) < 250)) {
                        measured = System.currentTimeMillis() - start;
                        if (streamLogger_.isLoggable(Level.FINEST)) {
                            streamLogger_.finest("doConcreteRead clock sync: " + " calculated = " + calculated + " ms" + ", measured = " + measured + " ms" + " (deviation since last sync = " + (measured - calculated) + " ms)");
                        }
                    } else {
                        measured = calculated;
                    }
                }  // poll available()
            } catch (IOException ex) {
                streamLogger_.finest("doConcreteRead input_.available(): IOException: " + ex);
                throw new CommException(ex, getName());
            }
            // make sure toRead <= rest space left
            int toRead = 0;
            // Clamp to the free space so read never writes past bufsize.
            if (available > (bufsize - bytesReadAllTogether)) {
                toRead = bufsize - bytesReadAllTogether;
            } else {
                toRead = available;
            }
            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead (at pos = " + bytesReadAllTogether + " of "
                                     + bufsize + "): " + "toRead = " + toRead + " of " + available
                                     + " bytes available");
            }
            // A zero here means either the poll timed out with nothing available or the buffer is
            // full. Either way the bytes gathered so far are returned without error.
            if (toRead == 0) {
                if (available == 0) {
                    streamLogger_.finest("doConcreteRead: timed out --> done.");
                }
                if (bytesReadAllTogether == bufsize) {
                    streamLogger_.finest("doConcreteRead: buffer full --> done.");
                }
                break;
            }
            if (toRead < 0) {
                streamLogger_.warning("Bug in JavaStreamConnection: calculated negative toRead!");
            }
            if ((bytesReadAllTogether >= bufsize) && (toRead > 0)) {
                streamLogger_.warning("Bug in JavaStreamConnection: pos >= bufsize but toRead!");
            }
            int bytesRead = 0;
            try {
                bytesRead = input_.read(buffer, bytesReadAllTogether, toRead);
                // Bytes gathered before EOF are still returned; only the next call throws.
                if (bytesRead == -1) {
                    streamLogger_.finest("doConcreteRead input_.read()  returned -1 --> EOF");
                    // EOF counts as zero bytes read; the next call throws ConnectionClosedByPeerException
                    bytesRead = 0;
                    eofRead_ = true;
                }
            } catch (IOException ex) {
                streamLogger_.finest("doConcreteRead input_.read(): IOException: " + ex);
                throw new CommException(ex, getName());
            }
            bytesReadAllTogether += bytesRead;
            if (streamLogger_.isLoggable(Level.FINER)) {
                streamLogger_.finer("doConcreteRead: read = " + bytesRead + " of " + toRead
                                    + " to read" + "; now at pos = " + bytesReadAllTogether
                                    + " of " + bufsize + " (had " + available + " available"
                                    + ", left " + ((bytesReadAllTogether == 0) ? "total" : "intercharacter")
                                    + " timeout = " + timer.getCurrentTimeout() + "ms), bytes "
                                    + LogUtil.getBinaryToHexStr(buffer, bytesReadAllTogether - bytesRead, bytesRead)
                                    + ((eofRead_) ? "EOF" : ""));
            }
            // The whole pass, polling plus reading, is charged to the timer.
            long managed = System.currentTimeMillis() - start;
            timer.reduceLeftTotalTimeoutBy(managed);
            if (streamLogger_.isLoggable(Level.FINEST)) {
                streamLogger_.finest("doConcreteRead after poll (took " + managed + " ms)" + ": left " + ((bytesReadAllTogether == 0) ? "total" : "intercharacter") + " timeout = " + timer.getCurrentTimeout() + " ms" + ((eofRead_) ? " EOF!" : ""));
            }
            // The loop also ends on timeout or after EOF, checked by the while condition.
            if (bytesReadAllTogether >= bufsize) {
                streamLogger_.finest("doConcreteRead: buffer full --> done.");
                break;
            }
            if (timer.isTimedout()) {
                break;
            }
        } while (!eofRead_);
        return (bytesReadAllTogether);
    }  // doConcreteRead()

}
