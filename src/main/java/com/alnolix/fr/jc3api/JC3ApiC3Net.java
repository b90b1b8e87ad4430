/*
 * Drives one C3NET exchange over a serial or TCP/IP link: a connection is opened on demand, a
 * command frame prefixed with 'B' is written, and frames are read until an 'E' frame carries the
 * C3 response or a NACK or unknown frame ends the session. Frames are byte streams ending in DLE
 * ETX with every DLE in the payload doubled; writeFrame builds them and readFrame's state machine
 * parses them. While the reader is idle it sends operator keys, either queued by a polling thread
 * through sendKeyToC3 or polled straight from the callbacks. The intermediate 'D', 'S', 'R', 'C'
 * and 'P' frames become callback calls whose answers are written back, and process and halt each
 * open the connection first and tear it down in a finally block.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.ConnectionClosedByPeerException;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/**
 * This class handles C3NET interactions for the C3API. Once the C3NET
 * connection is established, a C3 command frame is sent. The C3NET side, in
 * turn, might ask for keys and perform DISPLAY / GETSTRING / GETSECURITY /
 * GETSALESCONFIRM / PRINTTICKET requests before sending the END frame with
 * the C3 response.
 *
 */
public class JC3ApiC3Net implements JC3ApiGetKeyThread.FrameBuilder,
        JC3ApiConstants {
    /**
     * callback object allowing, for instance, to retrieve keys from GUI and
     * implements GETSTRING & GETSECURITY
     */
    protected JC3ApiInterface.JC3ApiCallbacks callbacks_;

    /**
     * configuration parameters !
     */
    protected JC3ApiParams params_;

    /**
     * logger
     */
    protected Logger logger_;

    /**
     * operation timeout in milliseconds
     */
    protected long operationTo_;

    /**
     * JC3Api exit code
     */
    protected int sessionRet_;

    /**
     * terminal number of the current C3 command
     */
    protected String tpvNumber_;

    /**
     * contains timer to operation !
     */
    protected Timer timer_;

    /**
     * underlying transport
     */
    protected JC3ApiC3Connection transportConnection_;

    /**
     * C3Net Connection
     */
    protected JC3ApiC3NetConnection c3NetConnection_;

    /**
     * C3Net Thread class which poll for keys functions
     */
    protected JC3ApiGetKeyThread getKeyThread_;

    /**
     * true if keys are polled by a dedicated thread
     */
    protected boolean pollKeyInThread_;

    /**
     * key polling period in milliseconds (100 to 500)
     */
    protected long pollKeyFrequency_;

    /**
     * lock serializing callback calls when keys are polled in a thread
     */
    protected ReentrantLock callbacksLock_;

    /**
     * keys queued by the polling thread, waiting to be sent
     */
    protected List<Integer> sendKeyList_;

    /**
     * Public Constructor
     * 
     * @param callbacks
     *            callback object allowing, for instance, to retrieve keys from
     *            GUI and implements GETSTRING & GETSECURITY
     * @param params
     *            configuration parameters
     * @param logger
     *            log4j Logger
     * @param operationTo
     *            operation timeout in milliseconds
     */
    public JC3ApiC3Net(JC3ApiInterface.JC3ApiCallbacks callbacks, JC3ApiParams params,
            Logger logger, long operationTo) {
        // The connection, thread and timer references start null because createC3NetConnection
        // builds them only when transportConnection_ is null, and destroyC3NetConnection resets
        // the connections and the thread to null.
        callbacks_ = callbacks;
        params_ = params;
        logger_ = logger;
        operationTo_ = operationTo;
        // Starts as 1, the value process also stores for an abnormal end, so a result that is
        // never set still reads as a failure.
        sessionRet_ = 1;
        tpvNumber_ = null;
        timer_ = null;
        transportConnection_ = null;
        c3NetConnection_ = null;
        getKeyThread_ = null;

        // The thread mode decides for the whole object whether the lock and the key queue exist;
        // sendKeyToC3, readFrame, processCallback and destroyC3NetConnection all branch on this
        // flag.
        pollKeyInThread_ = params_.isC3NetPollKeyMethodThread();
        // Long.parseLong throws NumberFormatException on a non-numeric setting, so a bad value
        // fails the constructor itself and no connection is ever tried.
        pollKeyFrequency_ = Long.parseLong(params_.getC3NetPollKeyFrequency());
        // Clamps the polling period to 100–500 ms: a configured "50" becomes 100 and "1000"
        // becomes 500, while "250" is kept as it is.
        if (pollKeyFrequency_ < 100L) {
            pollKeyFrequency_ = 100L;
        } else
            if (pollKeyFrequency_ > 500L) {
                pollKeyFrequency_ = 500L;
            }
        // The lock and the queue are only created in thread mode; in the other mode they stay null
        // and every use of them is guarded by pollKeyInThread_.
        if (pollKeyInThread_) {
            callbacksLock_ = new ReentrantLock();
            sendKeyList_ = new ArrayList<Integer>();
        } else {
            callbacksLock_ = null;
            sendKeyList_ = null;
        }

    }

    /**
     * Implementation of {@code JC3ApiGetKeyThread.FrameBuilder.sendKeyToC3}:
     * queues a key to be sent while waiting for a frame
     * 
     * @param key
     *            ASCII key
     */
    public void sendKeyToC3(int key) {
        // Keys are only queued while a C3NET connection exists and the thread mode is on; a key
        // that arrives before createC3NetConnection or after destroyC3NetConnection is dropped,
        // not kept for later.
        if (pollKeyInThread_ && c3NetConnection_ != null) {
            // Synchronizes on this object, the same monitor readFrame holds while it drains the
            // list, so the polling thread never adds a key while the reader is removing keys.
            synchronized (this) {
                sendKeyList_.add(new Integer(key));
            }
        }
    }

    /**
     * create C3Net connection
     * 
     * @throws CommException
     *             on error
     */
    protected void createC3NetConnection() throws CommException {
        // Does nothing when a transport already exists, so a second call within the same session
        // reuses the open link and neither restarts the key thread nor resets the operation timer.
        if (transportConnection_ == null) {
            String c3Address = params_.getC3NetAddress();
            String connectString = c3Address;
            // Only the TCP/IP case gets the "tcpa:" prefix; for RS232 the configured address is
            // passed through unchanged as the connect string.
            if (!params_.isC3NetRs232()) { // TCPIP
                connectString = "tcpa:" + c3Address;
            }
            transportConnection_ = new JC3ApiC3Connection(connectString,
                    operationTo_, logger_);
            // The transport must be connected before the C3NET layer is built on top of it,
            // because both factory calls below take transportConnection_.getConnection().
            transportConnection_.createC3Connection();

            if (params_.isC3NetRs232()) {
                int blockSize = Integer
                        .parseInt(params_.getC3NetRs232BlockSize());
                // The RS232 block size is parsed with Integer.parseInt, so a non-numeric setting
                // throws NumberFormatException here, after the transport is already open;
                // destroyC3NetConnection in the callers' finally blocks closes it again.
                c3NetConnection_ = JC3ApiC3NetConnection.getRs232Connection(
                        transportConnection_.getConnection(), blockSize,
                        logger_);
            } else {
                c3NetConnection_ = JC3ApiC3NetConnection.getTcpIpConnection(
                        transportConnection_.getConnection(), logger_);
            }

            //////////////////////////
            // connect and clear Rx
            c3NetConnection_.establish();
            // Clears the receive side right after establishing, so bytes left on the link before
            // the command is sent are not taken for the start of the first reply frame.
            c3NetConnection_.clear();

            // The poll method and frequency are only added to the log line when callbacks exist,
            // since without callbacks readFrame never polls for keys.
            String msg = c3NetConnection_.getName() + " established !";
            if (callbacks_ != null) {
                msg += " (poll key method `" + params_.getC3NetPollKeyMethod()
                        + "'";
                msg += ", frequency " + pollKeyFrequency_ + " ms)";
            }
            logger_.info(msg);

            /////////////////////
            // Get key thread ?
            if (pollKeyInThread_ && callbacks_ != null) {
                // The thread is only started when both thread mode and callbacks are present; it
                // receives this object as its FrameBuilder and the shared lock, so its key reads
                // are serialized with processCallback.
                getKeyThread_ = new JC3ApiGetKeyThread(callbacks_,
                        callbacksLock_, this, logger_);
                getKeyThread_.start();
            }

            ///////////////
            // timeout !
            timer_ = new Timer("C3NetOperation", operationTo_);
        }
    }

    /**
     * destroy C3NET connection
     * 
     * @throws CommException
     *             on error
     */
    protected void destroyC3NetConnection() throws CommException {
        // The key thread is interrupted before the connection is destroyed; once c3NetConnection_
        // is null, any key the thread still hands to sendKeyToC3 is ignored.
        if (pollKeyInThread_) {
            if (getKeyThread_ != null) {
                getKeyThread_.interrupt();
                getKeyThread_ = null;
            }
        }

        // Each resource is nulled after being released so that the next createC3NetConnection call
        // builds a fresh connection instead of skipping on a stale reference.
        if (c3NetConnection_ != null) {
            c3NetConnection_.destroy();
            c3NetConnection_ = null;
        }

        if (transportConnection_ != null) {
            transportConnection_.destroyC3Connection();
            transportConnection_ = null;
        }
    }

    /**
     * halt C3NET interface
     * 
     * @return true if the halt request was sent, false on error
     */
    public boolean halt() {
        // Stays true unless an exception escapes the connect or write steps; problems while
        // waiting for the acknowledgement only get logged.
        boolean halt = true;

        try {
            createC3NetConnection();

            ////////////
            /// HALT
            logger_.info("Sending C3NET halt request ...");
            // A halt is a bare frame with no 'B' prefix, written through the same framing as every
            // other frame.
            writeHalt();

            /////////////////////
            /// HALT ACK !
            try {
                ByteBuffer ack = new ByteBuffer();
                // Reads a single byte within the remaining operation time; a count other than 1 is
                // treated as no acknowledgement but still leaves the result true.
                if (c3NetConnection_.read(ack, 1, timer_.getTimeRemaining()) == 1) {
                    logger_.info("Received C3NET halt response 0x"
                            + LogUtil.getByteToHexStr(ack.getArray()[0]));
                } else {
                    logger_.info("C3NET did not acknowledge halt request");
                }
            } catch (ConnectionClosedByPeerException ignore) {
                // The peer closing the link counts as an acceptable reply to a halt, so this is
                // logged at info level and the result stays true.
                logger_.info("Ok, C3NET closed connection");
            } catch (CommException e) {
                // Other communication errors during the acknowledgement are only logged at debug
                // level, so halt still returns true once the frame was written.
                logger_.debug("Unexpected CommException : " + e);
            }

        } catch (Exception e) {
            // Reached when connecting, writing the halt frame or another unexpected error fails,
            // for example a non-numeric RS232 block size.
            halt = false;
            logger_.error("C3NET Exception: " + e);
        } finally {
            try {
                // Always closes the connection, whatever happened; errors while closing are
                // swallowed so they cannot replace the result.
                destroyC3NetConnection();
            } catch (Exception ignored) {
            }
        }

        return halt;
    }

    /**
     * process C3 request
     * 
     * @param c3Rqst
     *            C3 request
     * @param c3Rspn
     *            C3 response
     * @return JC3API exit status
     */
    public int process(JC3ApiC3Cmde c3Rqst, JC3ApiC3Rspn c3Rspn) {
        // set once connected, cleared on C3NET BEGIN CONFIRM
        boolean waitBegin = false;
        // Everything from connecting to the END frame runs in one try block, so any exception ends
        // the session, is mapped to a status and is followed by teardown.
        try {
            createC3NetConnection();
            // Set only once createC3NetConnection returns: a connect failure leaves it false, so
            // the status from exceptionToIntStatus is kept instead of being replaced by 8.
            waitBegin = true;

            // The terminal number is kept in a field so that processCallback can name the
            // print-ticket file after it.
            tpvNumber_ = c3Rqst.getcTermNum();

            /////////////////////////////////////////////////////////
            // write request to server, depending on the tranmsit mode
            byte[] txBytes = c3Rqst.getBuffer();
            // Only one extra field is appended: the APDU in transparent exec mode or the ticket in
            // transparent print mode, and only when it is non-null.
            byte[] extFlds = null;
            if (JC3ApiC3Cmde.isTransparentModeExec(c3Rqst)
                    && c3Rqst.getApdu() != null) {
                extFlds = c3Rqst.getApdu();
            } else if (JC3ApiC3Cmde.isTransparentModePrint(c3Rqst)
                    && c3Rqst.getTicket() != null) {
                extFlds = c3Rqst.getTicket();
            }
            // Both branches build the same bytes; they only differ in the extended flag passed to
            // writeC3Command, which writeFrame uses for debug logging of the command.
            if (c3Rqst instanceof JC3ApiC3CmdeExt) {
                if (extFlds != null) {
                    ByteBuffer buffer = new ByteBuffer(txBytes);
                    // The extra field is preceded by its length as four decimal digits, so a
                    // 37-byte APDU is sent as the command bytes, then "0037", then the 37 APDU
                    // bytes.
                    buffer.append(String.format("%04d", extFlds.length));
                    buffer.append(extFlds);
                    writeC3Command(buffer.getArray(),
                            (c3Rqst instanceof JC3ApiC3CmdeExt));
                } else {
                    writeC3Command(txBytes, (c3Rqst instanceof JC3ApiC3CmdeExt));
                }
            } else {
                if (extFlds != null) {
                    ByteBuffer buffer = new ByteBuffer(txBytes);
                    buffer.append(String.format("%04d", extFlds.length));
                    buffer.append(extFlds);
                    writeC3Command(buffer.getArray(), false);
                } else {
                    writeC3Command(txBytes, false);
                }
            }

            //////////////////////////////////////////
            // now, wait for response we'll regurlaly
            // check C-DIS silence !
            boolean end = false;

            // Each pass reads one complete frame and dispatches on its first byte; only an 'E'
            // frame or an unknown byte sets end, other cases keep looping until readFrame throws
            // on timeout.
            while (!end) {
                long to = timer_.getTimeRemaining();
                if (waitBegin) {
                    // Before BEGIN CONFIRM the wait is capped at 10 s: with 60000 ms remaining the
                    // first read waits 10000 ms and the log shows "10s"; with 4000 ms remaining it
                    // waits 4000 ms.
                    if (to > 10000) {
                        to = 10000;
                    }
                    logger_.debug("Wait for C3NET BEGIN CONFIRM for "
                            + (to / 1000) + "s");
                }
                // readFrame also sends any pending keys while the link is idle, so key entry keeps
                // working during the whole wait.
                ByteBuffer rxBuffer = readFrame(to);
                // The first frame after the command must be a 'B' frame; anything else throws,
                // which the catch turns into a status, and the later check then overrides it with
                // 8.
                if (waitBegin && rxBuffer.getArray()[0] != 'B') {
                    throw new IllegalStateException("Received `"
                            + LogUtil.getBinaryToHexStr(rxBuffer.getArray())
                            + "' while expecting C3NET BEGIN CONFIRM");
                }
                switch (rxBuffer.getArray()[0]) {
                case 'B':
                    logger_.info("C3NET BEGIN CONFIRM");
                    waitBegin = false;
                    break;

                case 'E':
                    logger_.info("C3NET END");

                    // processResponse fills c3Rspn from the END frame; its verdict on the frame
                    // layout alone decides between status 0 and 1.
                    if (processResponse(rxBuffer, c3Rqst, c3Rspn)) {
                        sessionRet_ = 0; // success
                    } else {
                        sessionRet_ = 1; // abnormal end
                    }
                    end = true;
                    break;

                // Every callback frame restarts the operation timer at its full value, so a
                // session with operator dialogs can last longer than operationTo_ in total, as
                // long as no single gap exceeds it.
                case 'R':
                case 'C':
                case 'P':
                case 'D':
                case 'S':
                    // refresh timeout
                    timer_.restart(operationTo_);
                    // process callback if any
                    processCallback(rxBuffer);
                    break;

                // Any other first byte, including a NACK, ends the loop with status 1 without
                // reading further frames.
                default:
                    // uho => NACK / unrecognized
                    logger_.warn("C3NET NACK / UNKNOWN");
                    sessionRet_ = 1; // abnormal end
                    end = true;
                }
            } // end while

        } catch (Exception e) {
            // Read timeouts, closed links and other errors are mapped to a session status by
            // JC3ApiC3Connection; the mapping is not done here.
            sessionRet_ = JC3ApiC3Connection.exceptionToIntStatus(e);
            logger_.error("C3NET Exception: " + e);
        } finally {
            try {
                destroyC3NetConnection();
            } catch (Exception ignored) {
            }
        }

        // Still true only if the connection was opened but no 'B' frame was ever accepted, so
        // status 8 replaces whatever the exception mapping produced.
        if (waitBegin) { // connected but no BEGIN CONFIRM received
            logger_.warn("C3NET connection was accepted but not confirmed !");
            sessionRet_ = 8;
        }
        return sessionRet_;
    }

    /**
     * write a key to the C3
     * 
     * @param key
     * @note: expecting ASCII value
     * 
     */
    protected void writeKey(int key) {
        // key frame ('K')
        ByteBuffer keyBuffer = new ByteBuffer(75);
        // Only the low byte of the key is appended, so values above 255 wrap: a key of 0x141 is
        // sent as 0x41.
        keyBuffer.append((byte) (key & 0x000000FF));
        try {
            // A failed key write is logged and swallowed, so a lost key never interrupts the read
            // loop that calls this method.
            writeFrame(keyBuffer.getArray(), false, false);
        } catch (CommException e) {
            String hexKey = LogUtil.getByteToHexStr(key);
            logger_.warn("Failed to send Key 0x" + hexKey + " to C3NET ! " + e);
        }
    }

    /**
     * Write Halt C3NET
     * 
     * @throws CommException
     *             on error
     */
    protected void writeHalt() throws CommException {
        // halt frame ('H')
        byte[] txBuffer = new ByteBuffer(72).getArray();
        // Written without the 'B' command prefix, like key and callback answer frames.
        writeFrame(txBuffer, false, false);
    }

    /**
     * write an array of bytes
     * 
     * @param buffer
     *            data to write
     * @throws CommException
     *             on error
     */
    protected void writeCallbackRspn(byte[] buffer) throws CommException {
        // Callback answers are plain frames: no 'B' prefix and no extended command layout.
        writeFrame(buffer, false, false);
    }

    /**
     * Write C3 Command to C3NET
     * 
     * @param txBuffer
     *            data to write
     * @param extended
     *            extended mode
     * @throws CommException
     *             on error
     */
    protected void writeC3Command(byte[] txBuffer, boolean extended)
            throws CommException {
        // Only C3 commands get the 'B' prefix; the extended flag affects nothing but the debug
        // dump built in writeFrame.
        writeFrame(txBuffer, true, extended);
    }

    /**
     * Write frame from substos / PC to C3Net'Server
     * 
     * @param buffer
     *            payload to write
     * @param command
     *            true to prefix the frame with 'B' (C3 command frame)
     * @param extended
     *            true if the C3 command uses the extended layout
     * @throws CommException
     *             on error
     */
    protected void writeFrame(byte[] buffer, boolean command, boolean extended)
            throws CommException {
        // compose frame: [B]payload<DLE><ETX>
        ByteBuffer tx = new ByteBuffer();
        // The 'B' prefix is added before escaping and is itself never doubled.
        if (command) {
            tx.append('B');
        }
        // double DLEs
        for (int cIdx = 0; cIdx < buffer.length; cIdx++) {
            tx.append(buffer[cIdx]);
            // Every 0x10 (DLE) in the payload is doubled, so the bytes 41 10 42 go out as 41 10 10
            // 42 10 03; readFrame undoes this on the receiving side.
            if (buffer[cIdx] == 16) {
                tx.append((byte) 16);
            }
        }
        // DLE ETX
        tx.append(new byte[] { 16, 3 });

        // write frame
        c3NetConnection_.pedanticWrite(tx);

        // debug me
        if (logger_.isDebugEnabled()) {
            // The dump works on a copy, so the masking below never alters the bytes already
            // written.
            ByteBuffer logBuffer = new ByteBuffer(tx);
            // For command frames the 384-byte (standard) or 1024-byte (extended) command area
            // after 'B' is swapped for a PCI-masked copy before logging, so card data is not
            // written to the debug log.
            if (command) {
                int length;
                if (extended) {
                    length = 1024;
                } else {
                    length = 384;
                }
                byte[] c3CmdeBytes = tx.slice(1, length).getArray();
                JC3ApiC3Cmde log_c3Rqst = ((extended) ? new JC3ApiC3CmdeExt(
                        c3CmdeBytes) : new JC3ApiC3Cmde(c3CmdeBytes));
                logBuffer.remove(1, length);
                logBuffer.insert(JC3ApiUtils.pciMaskC3Cmde(log_c3Rqst), 1);
            }
            logger_.debug("Tx C3NET frame (" + logBuffer.getLength()
                    + " bytes):"
                    + LogUtil.getBinaryToHexDump(logBuffer.getArray(), 0,
                            logBuffer.getLength()));
        }
    }

    /**
     * state machine used in @readFrame()
     *
     */
    enum READ_STATES {
        /**
         * RX_DATA collects payload bytes, RX_DATA_DLE follows a received 0x10, and RX_END stops
         * the loop; UNSET is never assigned by readFrame.
         */
        UNSET, RX_DATA, RX_DATA_DLE, RX_END
    }

    /**
     * Reading frame from C3Net'Server
     * 
     * @param timeout
     *            Timeout in [ms]
     * @throws CommException
     *             on error
     * @return ByteBuffer with the data read
     */
    protected ByteBuffer readFrame(long timeout) throws CommException {
        // The frame timer bounds the whole frame, not each byte; the read loop stops when it
        // expires even if bytes are still arriving.
        Timer frameTo = new Timer("C3NetFrame", timeout);
        // read timeout while no byte of the frame has been received
        long pollTo;
        // With callbacks the idle read is cut into short slices of pollKeyFrequency_ so keys can
        // be sent between reads; without callbacks one read may use the whole remaining time.
        if (callbacks_ != null) {
            pollTo = pollKeyFrequency_;
        } else {
            pollTo = frameTo.getTimeRemaining();
        }
        byte[] rxByte = new byte[1];
        ByteBuffer rxFrame = new ByteBuffer();
        READ_STATES states = READ_STATES.RX_DATA;
        //  entering loop
        do {
            long to = frameTo.getTimeRemaining();
            // The short slice only applies while no byte of the frame has arrived: with 8000 ms
            // left and a 200 ms period each idle read waits 200 ms, but once a byte has been
            // received each read may use all the remaining time.
            if (rxFrame.getLength() == 0 && to > pollTo) {
                to = pollTo;
            }
            // The connection's timeouts are only changed when the wanted value differs from the
            // current total or byte timeout, which avoids resetting them on every single-byte
            // read.
            if (to != c3NetConnection_.getTotalReadTimeout()
                    || to != c3NetConnection_.getByteReadTimeout()) {
                c3NetConnection_.setReadTimeouts(to, to);
            }
            int recv = c3NetConnection_.read(rxByte, 1);

            // Keys are sent only when a read returned nothing and no part of a frame has been
            // received, so a key frame is never written in the middle of an incoming frame.
            if (recv == 0 && rxFrame.getLength() == 0 && callbacks_ != null) {
                ///////////////////////////////////
                // check for keys to transmit !
                if (pollKeyInThread_) {
                    // Holds the same monitor as sendKeyToC3 while the whole queue is written out
                    // in arrival order, so the polling thread cannot add keys until the drain is
                    // done.
                    synchronized (this) {
                        while (!sendKeyList_.isEmpty()) {
                            int key = sendKeyList_.remove(0).intValue();
                            writeKey(key);
                        }
                    }
                } else {
                    // Without the polling thread at most one key is fetched per idle read slice,
                    // directly from the callbacks on the reading thread.
                    if (callbacks_.keyAvailable()) {
                        writeKey(callbacks_.getKey());
                    }
                }
            } else if (recv > 0) {
                switch (states) {
                case RX_DATA:
                    // A DLE is never stored right away; the next byte decides whether it ends the
                    // frame or stands for a literal 0x10.
                    if (rxByte[0] == 16) { // DLE
                        states = READ_STATES.RX_DATA_DLE;
                    } else {
                        rxFrame.append(rxByte[0]);
                    }
                    break;

                case RX_DATA_DLE:
                    // DLE ETX ends the frame; the two framing bytes are not part of the returned
                    // buffer.
                    if (rxByte[0] == 3) { // ETX
                        states = READ_STATES.RX_END;
                        // END frames are skipped here because processResponse logs them with card
                        // data masked.
                        if (logger_.isDebugEnabled()
                                && rxFrame.getArray()[0] != 'E') {
                            logger_.debug("Rx C3NET frame ("
                                    + rxFrame.getLength()
                                    + " bytes):"
                                    + LogUtil.getBinaryToHexDump(
                                            rxFrame.getArray(), 0,
                                            rxFrame.getLength()));
                        }
                    } else if (rxByte[0] == 16) { // doubled DLE
                        // A doubled DLE yields one 0x10 in the payload and returns to normal data
                        // collection.
                        rxFrame.append(rxByte[0]);
                        states = READ_STATES.RX_DATA;
                    } else {
                        // Any byte other than ETX or DLE after a DLE breaks the framing and aborts
                        // the read with an exception.
                        throw new IllegalStateException(
                                "Rx byte "
                                        + String.format("0x%02x", rxByte[0])
                                        + " after 0x10");
                    }
                    break;

                // These states need no handling: UNSET is never used and RX_END already ends the
                // loop.
                case UNSET:
                case RX_END:
                default:
                }
            }
        } while (!(states == READ_STATES.RX_END) && !frameTo.isExpired());

        // Reaching here without RX_END means the frame timer expired, whether or not part of a
        // frame was received.
        if (states != READ_STATES.RX_END) {
            throw new ReadTimeoutException(c3NetConnection_.getName());
        }

        return rxFrame;
    }

    /**
     * Callback with callbacks -
     * {@link com.alnolix.fr.jc3api.JC3ApiInterface.JC3ApiCallbacks}
     * 
     * @param buffer
     *            Content of the request callbacks
     * @throws CommException
     */
    protected void processCallback(ByteBuffer buffer) throws CommException {
        //////////////////////////////////
        // default code Not Applicable
        int code = 65;
        // Every known callback letter appends its own letter, so the answer is non-empty for each
        // frame type process passes in.
        ByteBuffer rspn = new ByteBuffer();

        /////////////////
        // acquire lock
        if (pollKeyInThread_) {
            // In thread mode the lock is held for the whole callback and for writing its answer,
            // so the key polling thread cannot use the callbacks at the same time.
            callbacksLock_.lock();
        }
        // The first byte selects the callback; process only calls this method for 'R', 'C', 'P',
        // 'D' and 'S' frames.
        byte callback = buffer.getArray()[0];

        ////////////
        // DISPLAY
        if (callback == 'D') {
            // A display frame needs at least the type byte, the mode byte and one text byte; a
            // shorter frame is logged but still acknowledged with 'D'.
            if (buffer.getLength() >= 3) {
                // The mode byte is masked to 0–255 so a byte such as 0x81 reads as 129 instead of
                // a negative number.
                int mode = ((int) buffer.getArray()[1]) & 0x000000FF;
                // The text is everything from offset 2 to the end: a 7-byte frame 'D', 0x01,
                // "HELLO" gives mode 1 and the text "HELLO"; the bytes are decoded with the
                // platform default charset.
                String text = new String(buffer.slice(2,
                        buffer.getLength() - 2).getArray());
                logger_.info("C3NET DISPLAY `"
                        + JC3ApiUtils.pciMaskString(text) + "', MODE ("
                        + String.format("0x%02x", mode) + ")");
                if (callbacks_ != null) {
                    callbacks_.display(text, mode);
                }
            } else {
                logger_.warn("C3NET DISPLAY BAD FRAME");
            }
            rspn.append('D');

            ////////////
            // GETSTRING
        } else if (callback == 'S') {
            StringBuffer string = new StringBuffer();

            if (buffer.getLength() >= 3) {
                // Byte 1 carries the maximum answer length and the rest of the frame is the
                // prompt, laid out as for DISPLAY.
                int maxLength = ((int) buffer.getArray()[1]) & 0x000000FF;
                String message = new String(buffer.slice(2,
                        buffer.getLength() - 2).getArray());
                logger_.info("C3NET GETSTRING MSG `"
                        + JC3ApiUtils.pciMaskString(message) + "', MAX ("
                        + maxLength + ")");
                if (callbacks_ != null) {
                    code = callbacks_.getString(string, maxLength, message);
                    // The callback's answer is cut to the maximum length: with a maximum of 4,
                    // "123456" becomes "1234".
                    if (string.length() > maxLength) {
                        string.delete(maxLength, string.length());
                    }
                }
            } else {
                logger_.warn("C3NET GETSTRING BAD FRAME");
            }
            // The answer is 'S' followed by the code; the string, or a 0 when the string is empty,
            // follows only when the code is 18, which the existing comment marks as OK.
            rspn.append('S');
            rspn.append(code);
            // Without callbacks or with a frame that is too short the code keeps its default of
            // 65, so only the letter and the code are sent back.
            if (code == 18) { // OK
                if (string.length() > 0) {
                    logger_.info("C3NET GETSTRING STR `" + string.toString()
                            + "'");
                    rspn.append(string.toString());
                } else {
                    rspn.append(0);
                }
            }

            /////////////
            // GETSECURITY
        } else if (callback == 'R') {
            // No data is read from a GETSECURITY frame; the answer is just 'R' and the code, which
            // stays at 65 without callbacks.
            logger_.info("C3NET GETSECURITY");
            rspn.append('R');
            if (callbacks_ != null) {
                // The callback's return value is sent as the code unchanged, with no range check.
                code = callbacks_.getSecurity();
            }
            rspn.append(code);

            ///////////////////////
            // GETSALE CONFIRM !
        } else if (callback == 'C') {
            logger_.info("C3NET GETSALESCONFIRM");
            rspn.append('C');
            if (callbacks_ != null) {
                code = callbacks_.getSalesConfirmation();
            }
            rspn.append(code);

            //////////////////////
            // PRINT TRANSACTION
        } else if (callback == 'P') {
            // A print frame needs at least 7 bytes; bytes 1 and 2 are not read, bytes 3–6 hold the
            // ticket length as four digits and the text starts at byte 7.
            if (buffer.getLength() >= 7) {
                logger_.info("C3NET PRINTTICKET");
                // check for length
                String lengthStr = new String(buffer.slice(3, 4).getArray());
                if (!JC3ApiUtils.isN(lengthStr)) {
                    logger_.warn("Ticket length not numeric !");
                } else {
                    int length = Integer.parseInt(lengthStr);
                    // The frame must be exactly 7 + length bytes: a length of "0012" requires a
                    // 19-byte frame, and any other size skips printing but still answers 'P'.
                    if (buffer.getLength() != 7 + length) {
                        logger_.warn("Frame length error ! ("
                                + buffer.getLength() + " bytes)");
                    } else if (length > 0 && callbacks_ != null) {
                        String text = new String(buffer.slice(7, length)
                                .getArray());

                        // buffer or file ?
                        if (params_.isC3NetPrintTicketFile()) {
                            // The file is named after the terminal of the current command when one
                            // is known, and is created relative to the process working directory.
                            String fileName = "c3cb_tkt";
                            if (tpvNumber_ != null && tpvNumber_.length() > 0) {
                                fileName = "c3cb_tkt_" + tpvNumber_;
                            }
                            logger_.info("C3NET PRINTTICKET FILE `" + fileName
                                    + "'");
                            try {
                                // The ticket is written with FileWriter, which uses the platform
                                // default charset, and the file is replaced if it already exists.
                                File file = new File(fileName);
                                FileWriter writer = new FileWriter(file);
                                writer.write(text);
                                writer.close();

                                // The callback receives the absolute path, so its result does not
                                // depend on its own idea of the current directory.
                                callbacks_.printTicket(file.getAbsolutePath());

                                // The file is removed once the callback returns, so the callback
                                // must finish with the file before returning.
                                if (file.exists()) {
                                    file.delete();
                                }
                            } catch (IOException ex) {
                                logger_.warn("C3NET PRINTTICKET EXCEPTION : "
                                        + ex);
                            }
                        } else {
                            // In buffer mode the ticket text is passed directly to the callback
                            // and no file is written.
                            logger_.info("C3NET PRINTTICKET BUFFER");
                            callbacks_.printTicket(text);
                        }
                    }
                }
            } else {
                logger_.warn("C3NET PRINTTICKET BAD FRAME");
            }
            rspn.append('P');
        }

        //////////////////////////
        // send back the response
        // and release lock
        try {
            // The lock is released in finally, so a failed write of the answer still frees it for
            // the key thread.
            if (rspn.getLength() > 0) {
                writeCallbackRspn(rspn.getArray());
            }
        } finally {
            if (pollKeyInThread_) {
                callbacksLock_.unlock();
            }
        }
    }

    /**
     * Process the C3NET END frame into the C3 response
     * 
     * @param buffer
     *            received END frame
     * @param request
     *            C3 request
     * @param response
     *            C3 response to fill
     * @return true if the frame is well formed
     */
    protected boolean processResponse(ByteBuffer buffer,
            JC3ApiC3Cmde request,
            JC3ApiC3Rspn response) {
        // Only the layout checks below set this to false; the content of the C3 response itself is
        // not checked here.
        boolean isValid = true;

        // log pci masking
        List<JC3ApiUtils.IndexLength> maskAreas = null;
        // The mask list is only built when debug logging is on; later code adds to it under the
        // same condition, since otherwise it stays null.
        if (logger_.isDebugEnabled()) {
            maskAreas = new LinkedList<JC3ApiUtils.IndexLength>();
            for (JC3ApiUtils.IndexLength area : JC3ApiUtils.C3RSPN_HIDE_AREAS) {
                maskAreas.add(area);
            }
        }

        // expected length (a single APDU length field in transparent mode)
        int expectedLg = (params_.isC3ApiExtended()) ? 1024 : 512;
        // The base length is the same in both modes: 1 + 512 + 512 + 4 + 4 and 1 + 1024 + 0 + 4 +
        // 4 both give 1033 bytes, because the response area always takes 1024 bytes in the frame.
        int baseLength = 1 /* 'E' */+ expectedLg + (1024 - expectedLg) /*
                                                                        * eventual
                                                                        * extension
                                                                        */
                + 4/* customer ticket length */+ 4 /* merchant ticket length */;
        if (JC3ApiC3Cmde.isTransparentModeOpen(request)
                || JC3ApiC3Cmde.isTransparentModeExec(request)) {
            // Transparent open and exec responses carry one 4-digit APDU length instead of two
            // ticket lengths, so their minimum frame is 1029 bytes.
            baseLength -= 4/* APDU length instead of both ticket lengths */;
        }
        // Stays -1 only when the frame is too short to parse at all.
        int index = -1;

        // start parsing buffer
        if (buffer.getLength() < baseLength) {
            // A frame shorter than the base length is rejected without touching the response
            // object.
            logger_.warn("C3NET response too short (overall) ! ("
                    + buffer.getLength() + " bytes)");
            isValid = false;
        } else {
            // + C-RSPN
            index = 1;
            // Only expectedLg bytes after 'E' are copied into the response; in standard mode the
            // next 512 bytes are skipped, so the ticket or APDU length always starts at offset
            // 1025.
            response.setBuffer(buffer.slice(index, expectedLg).getArray());
            index += expectedLg;
            // + (C-RSPN extension)
            index += (1024 - expectedLg);

            // + transparent mode
            if (!JC3ApiC3Cmde.isTransparentModeOpen(request)
                    && !JC3ApiC3Cmde.isTransparentModeExec(request)) {
                // + customer ticket + this is mechant ticket 
                String lengthStr = new String(buffer.slice(index, 4).getArray());
                // The customer ticket length occupies offsets 1025–1028 and must be numeric before
                // parsing.
                if (!JC3ApiUtils.isN(lengthStr)) {
                    logger_.warn("Customer ticket length not numeric !");
                    isValid = false;
                } else {
                    int length = Integer.parseInt(lengthStr);
                    // Room is needed for the customer text and the merchant length field: with a
                    // customer length of 10 the frame must hold at least 1025 + 4 + 10 + 4 = 1043
                    // bytes.
                    if (buffer.getLength() < index + 4 + length + 4) {
                        logger_.warn("C3NET response too short (customer ticket) ! ("
                                + buffer.getLength() + " bytes)");
                        isValid = false;
                    } else {
                        // An empty customer ticket leaves the response's customer ticket untouched
                        // instead of setting an empty string.
                        if (length > 0) {
                            response.setCustomerTicket(new String(buffer
                                    .slice(index + 4, length).getArray()));
                        }
                        // After this step index points at the merchant length field, 1039 in the
                        // example with a 10-byte customer ticket.
                        index += (4 + length);

                        //+ merhcant ticket
                        lengthStr = new String(buffer.slice(index, 4).getArray());
                        // The merchant length is checked as numeric before Integer.parseInt, which
                        // would otherwise throw on it.
                        if (!JC3ApiUtils.isN(lengthStr)) {
                            logger_.warn("Merchant ticket length not numeric !");
                            isValid = false;
                        } else {
                            length = Integer.parseInt(lengthStr);
                            // The merchant ticket must end exactly at the end of the frame: with
                            // its length field at 1039 and a length of 20 the frame must be
                            // exactly 1063 bytes, and any trailing bytes are rejected.
                            if (buffer.getLength() != (index + 4 + length)) {
                                logger_.warn("C3NET response too short (merchant ticket) ! ("
                                        + buffer.getLength() + " bytes)");
                                isValid = false;
                            } else {
                                // The merchant text starts at index + 4 in the frame; masking
                                // offsets skip the 'E' byte, so the area is recorded at index + 3
                                // for the masked debug dump.
                                if (length > 0) {
                                    response.setMerchantTicket(new String(
                                            buffer.slice(index + 4, length)
                                                    .getArray()));
                                    if (logger_.isDebugEnabled()) {
                                        // areas are relative to the byte after 'E'
                                        maskAreas.add(new JC3ApiUtils.IndexLength(
                                                index - 1 + 4, length));
                                    }
                                }
                            }
                        }
                    }
                }
            } else { // /+ APDU for transparent mode
                // In transparent mode the APDU length also starts at offset 1025, directly after
                // the response area.
                String lengthStr = new String(buffer.slice(index, 4).getArray());
                if (!JC3ApiUtils.isN(lengthStr)) {
                    logger_.warn("APDU length not numeric !");
                    isValid = false;
                } else {
                    // Unlike the merchant ticket, extra bytes after the APDU are accepted; only a
                    // frame that is too short fails.
                    int length = Integer.parseInt(lengthStr);
                    if (buffer.getLength() < index + 4 + length) {
                        logger_.warn("C3NET response too short (APDU) ! ("
                                + buffer.getLength() + " bytes)");
                        isValid = false;
                    } else if (length > 0) {
                        // An APDU length of 0 leaves the response's APDU unset instead of setting
                        // an empty array.
                        response.setApdu(buffer.slice(index + 4, length)
                                .getArray());
                    }
                }
            }
        }

        // we're done
        if (!isValid) {
            // The full frame is dumped unmasked on a layout error, which is logged at warn level
            // rather than debug.
            logger_.warn("Frame error ! Read " + buffer.getLength()
                    + " bytes:"
                    + LogUtil.getBinaryToHexDump(buffer.getArray(), 0,
                            buffer.getLength()));
        } else if (logger_.isDebugEnabled()) {
            // For an extended response, its own extension areas to hide are added to the list so
            // the dump masks them too.
            if (params_.isC3ApiExtended() && response instanceof JC3ApiC3RspnExt) {
                ((JC3ApiC3RspnExt) response)
                        .addcExtensionHideAreas(maskAreas);
            }
            // Masking is applied with offset 1 so that the area offsets, which count from the byte
            // after 'E', line up with the full frame.
            byte[] out = JC3ApiUtils.pciMaskBuffer(buffer.getArray(),
                    maskAreas, 1);
            logger_.debug("Rx C3NET frame (" + out.length + " bytes):"
                    + LogUtil.getBinaryToHexDump(out, 0, out.length));
        }

        // A false result only makes process report status 1; the response object may already hold
        // the fields parsed before the error.
        return isValid;
    }

}
