/*
 * Wraps a Connection with C3NET framing. In TCP/IP mode, reads and writes pass straight through.
 * In the ENQ/ACK serial mode, each write is split into checksummed blocks and each incoming frame
 * is decoded byte by byte. doWrite builds the block chain with the static append helpers and hands
 * it to writeFrame, which runs an ENQ, data, ACK/NAK, EOT state machine with up to three attempts
 * per step. readFrame runs the receiving state machine, checks each block's CRC16, acknowledges
 * it, and appends a completed frame's payload to the inherited readCache_. Both machines set
 * temporary timeouts around a read and restore the previous ones afterwards.
 */
package com.alnolix.fr.jc3api;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jcomm.TimeoutRestorer;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of the C3NET Communication Protocol
 *
 */
public class JC3ApiC3NetConnection extends JC3ApiC3ConnectionAsync {

    /////////////////////////////////////////////////////////////////////////    ATTRIBUTES
    protected boolean tcpIp_;
    /**
     * Maximum length of one encoded serial block, counting the leading 0x01 and the four trailing
     * bytes; it is read only on the ENQ/ACK path.
     */
    protected int rs232BlockSize_;

    /////////////////////////////////////////////////////////////////////////    CTOR

    private JC3ApiC3NetConnection(Connection connection, boolean tcpIp, int rs232BlockSize, Logger logger) throws CommException {
        super(connection, logger);
        tcpIp_ = tcpIp;
        rs232BlockSize_ = rs232BlockSize;
        // The decorator name records the mode, the block size in serial mode, and the inner
        // connection's name.
        if (tcpIp_) {
            decoratorName_ = "C3NET TCP/IP connection";
        } else {
            decoratorName_ = "C3NET ENQ/ACK connection";
            decoratorName_ += " (";
            decoratorName_ += Integer.toString(rs232BlockSize_);
            decoratorName_ += " bytes)";
        }
        decoratorName_ += " (";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
    }

    /////////////////////////////////////////////////////////////////////////    FACTORIES

    /**
     * Standard C3Net TCP/IP connection (without various blocks but full exchange in one go)
     */
    public static JC3ApiC3NetConnection getTcpIpConnection(Connection inner, Logger logger) throws CommException {
        // The block size of -1 is never used, because tcpIp is true and doWrite then writes the
        // buffer directly.
        return new JC3ApiC3NetConnection(inner, true, -1, logger);
    }

    /**
     * Standard C3Net ENQ/ACK connection (with ACK and NAK management through RS232)
     */
    public static JC3ApiC3NetConnection getRs232Connection(Connection inner, int blockSize, Logger logger) throws CommException {
        return new JC3ApiC3NetConnection(inner, false, blockSize, logger);
    }

    /////////////////////////////////////////////////////////////////////////    METHODS

    protected static void appendByteToBuffer(ByteBuffer data, byte b) {
        data.append(b);
    }

    /**
     * Same as the other overload, but also folds the byte into the running CRC16 and returns the
     * updated value.
     */
    protected static int appendByteToBuffer(ByteBuffer data, byte b, int crc) {
        data.append(b);
        return JC3ApiUtils.updateCrc16(b, crc);
    }

    /**
     * Writes the low byte first and then the high byte, so 0x1234 becomes 0x34 followed by 0x12;
     * readFrame rebuilds it in the same order in its CRC1 and CRC2 states.
     */
    protected static void appendCrc16ToBuffer(ByteBuffer data, int crc) {
        appendByteToBuffer(data, (byte) (crc & 0xFF));
        appendByteToBuffer(data, (byte) ((crc >> 8) & 0xFF));
    }

    /**
     * Closes a block with 0x10 and then either 0x03 (last block) or 0x17 (more blocks follow).
     * Both bytes are counted in the CRC before the two CRC bytes are added. It returns the full
     * block length, which doWrite sums to compare against what writeFrame reports as acknowledged.
     */
    protected static int appendBlockToBufferChain(List<ByteBuffer> chain, ByteBuffer block, int crc, boolean hasEtx) {
        crc = appendByteToBuffer(block, (byte) 0x10, crc);
        byte etx = (hasEtx ? (byte) 0x03 : (byte) 0x17);
        crc = appendByteToBuffer(block, etx, crc);

        appendCrc16ToBuffer(block, crc);
        chain.add(block);
        return block.getLength();
    }

    /**
     * UNSET serves only as the initial previousState, so the first real state is always logged.
     */
    enum WRITE_STATES {
        UNSET,
        TX_ENQ,
        TX_DATA,
        TX_RESTART,
        TX_EOT,
        TX_END,
        RX_ACK_ENQ,
        RX_ACK_DATA,
    }

    /**
     * Write with all necessary rules
     *
     * @param buf the buffer to write
     * @return the number of bytes effectively written
     * @throw CommException on I/O problem
     */
    @Override
    protected int doWrite(byte[] buf) throws CommException {

        // A null or empty buffer sends nothing at all, not even an ENQ.
        if (buf == null || buf.length == 0) {
            return 0;
        }

        if (tcpIp_) {
            return getConnection().write(buf);
        } else {

            // Emission order
            List<ByteBuffer> chain = new ArrayList<ByteBuffer>();

            // Checksum accumulator
            int crc = 0;

            // Prepare the blocks to send
            int totalLen = 0;
            int nbSent = 0;
            ByteBuffer block = null;
            // Worked case with rs232BlockSize_ = 8: a block starts at length 1. Data bytes pass
            // the test at lengths 1, 2 and 3 (1+4+1=6, 7, 8 are all at most 8), and the fourth
            // fails (4+4+1=9). Each block therefore holds three plain data bytes and reaches
            // exactly 8 bytes once closed.
            for (int i = 0; i < buf.length; i++) {

                if (block == null) {
                    block = new ByteBuffer();
                    // The leading 0x01 is not fed into the CRC, and crc is reset to 0 for each
                    // block.
                    appendByteToBuffer(block, (byte) 0x01);
                }

                // A 0x10 data byte is sent doubled, so it needs two slots.
                int chunkSize = 1 + (buf[i] == 0x10 ? 1 : 0);
                // Four bytes are kept free for the closing 0x10, the 0x03 or 0x17 byte and the two
                // CRC bytes.
                if ((block.getLength() + 4 + chunkSize) <= rs232BlockSize_) {

                    // The first copy of a doubled 0x10 stays out of the CRC and the second goes
                    // in. readFrame counts the first and skips the second, so both sides count the
                    // byte once.
                    if (buf[i] == 0x10) { appendByteToBuffer(block, (byte) 0x10); }
                    crc = appendByteToBuffer(block, buf[i], crc);

                } else {

                    // block is full: close it and retry this byte in a new block
                    nbSent += appendBlockToBufferChain(chain, block, crc, false);
                    block = null;
                    crc = 0;
                    // Steps back so the byte that did not fit is processed again, at the start of
                    // a fresh block.
                    --i;
                }

            }

            // The loop leaves an open block here because buf is non-empty, and that block is
            // closed with 0x03 to mark the end of the frame.
            totalLen += appendBlockToBufferChain(chain, block, crc, true);
            nbSent += totalLen;

            // Send the blocks to the other end
            if (writeFrame(chain) == nbSent) {
                nbSent = buf.length;
            } else {
                nbSent = 0;
            }

            return nbSent;
        }
    }

    /**
     * Sends a chain of ByteBuffers to the other end with ACK / NAK on each one
     * and a last EOT to end frame
     *
     * @param buffers the blocks to send
     * @return written data
     * @throws CommException
     */
    protected int writeFrame(List<ByteBuffer> buffers) throws CommException {

        // Number of sent data
        int total = 0;

        // Buffer to process
        Iterator<ByteBuffer> iterator = buffers.iterator();
        // An empty chain returns 0 before any ENQ is sent.
        ByteBuffer sendBuffer = (iterator.hasNext()) ? iterator.next() : null;
        if (sendBuffer == null) {
            return total;
        }

        WRITE_STATES nextState = WRITE_STATES.TX_ENQ;
        WRITE_STATES previousState = WRITE_STATES.UNSET;
        // Counts failed waits for the current step and is reset whenever an ACK moves the machine
        // forward.
        int retries = 0;

        while (nextState != WRITE_STATES.TX_END) {

            // The state is logged only when it changes, so repeated visits to the same state stay
            // quiet.
            if (previousState != nextState) {
                logger_.debug("Tx State : " + nextState.name());
                previousState = nextState;
            }

            switch (nextState) {

                case TX_ENQ:
                    getConnection().pedanticWrite(ENQ);
                    nextState = WRITE_STATES.RX_ACK_ENQ;
                    break;

                case RX_ACK_ENQ:
                case RX_ACK_DATA:

                    int attemptTestResult;
                    byte[] attemptTestBuffer = new byte[1];
                    // Captures the current timeouts so they can be restored after the ACK-specific
                    // ones are used for this single read.
                    TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
                    try {
                        configureAckWaitTimeouts();
                        attemptTestResult = getConnection().read(attemptTestBuffer, 1);
                    } finally {
                        timeoutRestorer.restore();
                    }

                    // A read of 0 bytes means nothing arrived before the ACK wait expired; any
                    // byte other than 0x06 is treated as a rejection.
                    if (attemptTestResult == 0) {
                        logger_.warn("no response!");
                    } else if (attemptTestBuffer[0] != 0x06) { // ACK
                        logger_.warn("NAK/junk received! 0x" + LogUtil.getByteToHexStr(attemptTestBuffer[0]));
                    } else {

                        switch (nextState) {

                            case RX_ACK_ENQ:
                                nextState = WRITE_STATES.TX_DATA;
                                retries = 0;
                                break;

                            case RX_ACK_DATA:

                                total += sendBuffer.getLength();
                                if (iterator.hasNext()) {
                                    sendBuffer = iterator.next();
                                    nextState = WRITE_STATES.TX_DATA;
                                    retries = 0;
                                } else {
                                    nextState = WRITE_STATES.TX_EOT;
                                }

                                break;
                        }
                    }
                    // Still being in an RX state here means the wait failed. With retries at 0,
                    // the first failure gives 1 and the second gives 2, and both retry. The third
                    // failure gives 3 and stops.
                    if (nextState == WRITE_STATES.RX_ACK_ENQ ||
                            nextState == WRITE_STATES.RX_ACK_DATA) {
                        if (++retries < 3) {
                            logger_.warn("Retry " + retries + "/3");
                            switch (nextState) {
                                case RX_ACK_ENQ:
                                    nextState = WRITE_STATES.TX_RESTART;
                                    break;
                                case RX_ACK_DATA:
                                    nextState = WRITE_STATES.TX_DATA;
                                    break;
                            }
                        } else {
                            // After the third failure an EOT is still sent to close the exchange.
                            // total then falls short of the chain length, so doWrite returns 0.
                            nextState = WRITE_STATES.TX_EOT;
                        }
                    }
                    break;

                // Passes through an extra state on the way back to ENQ, which shows up in the
                // state log.
                case TX_RESTART:
                    nextState = WRITE_STATES.TX_ENQ;
                    break;

                case TX_DATA:
                    // On a retry the same sendBuffer is sent again, because the iterator advances
                    // only after an ACK.
                    getConnection().pedanticWrite(sendBuffer);
                    nextState = WRITE_STATES.RX_ACK_DATA;
                    break;

                case TX_EOT:
                    getConnection().pedanticWrite(EOT);
                    nextState = WRITE_STATES.TX_END;
                    break;

            }

        }

        return total;
    }


    /**
     * Reading Data
     * If Connection is TcpIp, it reads directly from the connection
     * otherwise it uses the asynchronous reading
     *
     * @param data   the bytes buffer to fill
     * @param length the max number of bytes to read
     * @return the number of bytes effectively read and possible to read right now
     * @throw CommException on I/O problem
     */
    @Override
    protected int doRead(byte[] data, int length) throws CommException {

        // In serial mode the call goes to the parent's asynchronous read.
        return (tcpIp_) ? getConnection().read(data, length) : super.doRead(data, length);

    }

    /**
     * States with an RX prefix read one byte before acting. TX states and RX_END do not read.
     */
    enum READ_STATES {
        UNSET,
        RX_ENQ,
        RX_DATA_SOH,
        RX_DATA,
        RX_DATA_DLE,
        RX_DATA_CRC1,
        RX_DATA_CRC2,
        RX_EOT,
        RX_END,
        TX_ACK_ENQ,
        TX_ACK_DATA,
        TX_NAK,
    }

    /**
     * Reads one frame using the ENQ/ACK block protocol
     *
     * @param frameTimeout frame timeout (not used by this implementation)
     * @throw CommException on read problem
     */
    @Override
    protected void readFrame(int frameTimeout) throws CommException {

        // Data Flow and init
        byte[] data = new byte[1];
        int crc = 0;
        // crcCalculated is computed from received bytes, while crc holds the two CRC bytes sent by
        // the peer.
        int crcCalculated = crc;
        // etx is 1 after a 0x17 block, meaning more blocks follow, and 0 after a 0x03 block.
        int etx = 0;
        // Collects the payload of every block in the frame, with doubled 0x10 bytes reduced to
        // one.
        ByteBuffer cache = new ByteBuffer();
        ByteBuffer init = new ByteBuffer();

        // State Machine
        READ_STATES currentState = READ_STATES.RX_ENQ;
        READ_STATES previousState = READ_STATES.UNSET;

        while (currentState != READ_STATES.RX_END) {

            if (previousState != currentState) {
                if (currentState != READ_STATES.RX_ENQ) {
                    logger_.debug("Rx State : " + currentState.name());
                }
                previousState = currentState;
            }

            // Read a byte from stream (Mandatory)
            switch (currentState) {

                case RX_ENQ:
                case RX_DATA_SOH:
                case RX_DATA:
                case RX_DATA_DLE:
                case RX_DATA_CRC1:
                case RX_DATA_CRC2:
                case RX_EOT:

                    TimeoutRestorer timeoutRestorer = new TimeoutRestorer(this);
                    try {

                        // The wait for ENQ keeps the caller's current timeout, while every byte
                        // inside a frame uses the inter-character timeout.
                        if (currentState != READ_STATES.RX_ENQ) {
                            configureInterCharTimeouts();
                        }

                        // A timeout while waiting for ENQ only means no frame arrived and ends the
                        // call quietly; a timeout anywhere later throws.
                        if (getConnection().read(data, 1) == 0) {
                            if (currentState != READ_STATES.RX_ENQ) {
                                logger_.warn("Rx timeout in state " + currentState.name());
                                throw new ReadTimeoutException(getName());
                            } else {
                                // End sending back frame
                                currentState = READ_STATES.RX_END;
                            }
                        }

                    } finally {
                        timeoutRestorer.restore();
                    }

                    break;
            }

            switch (currentState) {

                case RX_ENQ:
                    warnForNonExpectedByte(data[0], (byte) 0x05, "ENQ");
                    // Any byte other than ENQ is logged and skipped, and the machine keeps waiting
                    // in RX_ENQ.
                    if (data[0] == 0x05) { currentState = READ_STATES.TX_ACK_ENQ; }
                    break;

                case TX_ACK_ENQ:
                    getConnection().pedanticWrite(ACK);
                    currentState = READ_STATES.RX_DATA_SOH;
                    break;

                case RX_DATA_SOH:
                    warnForNonExpectedByte(data[0], (byte) 0x01, "SOH");
                    if (data[0] == 0x01) {
                        currentState = READ_STATES.RX_DATA;
                        // Both CRCs and etx are reset at the start of each block.
                        crcCalculated = etx = crc = 0;
                    }
                    break;

                case RX_DATA:
                    // The first 0x10 of a pair is counted in the CRC here, matching the sender.
                    crcCalculated = JC3ApiUtils.updateCrc16(data[0], crcCalculated);
                    if (data[0] == (byte) 0x10) {
                        currentState = READ_STATES.RX_DATA_DLE;
                    } else {
                        cache.append(data[0]);
                    }
                    break;

                case RX_DATA_DLE:
                    // A second 0x10 adds a single 0x10 to the payload and is left out of the CRC.
                    if (data[0] == (byte) 0x10) {
                        cache.append(data[0]);
                        currentState = READ_STATES.RX_DATA;
                    } else if (data[0] == 0x03 || data[0] == 0x17) {
                        crcCalculated = JC3ApiUtils.updateCrc16(data[0], crcCalculated);
                        etx = (data[0] == 0x17) ? 1 : 0;
                        currentState = READ_STATES.RX_DATA_CRC1;
                    } else {
                        // Any other byte after 0x10 is dropped, and the machine stays in
                        // RX_DATA_DLE, so the next byte is read as following a 0x10.
                        logger_.warn("Got 0x10 0x" + LogUtil.getByteToHexStr(data[0]) + " in frame!");
                    }
                    break;

                case RX_DATA_CRC1:
                    crc = (data[0] & 0xFF);
                    currentState = READ_STATES.RX_DATA_CRC2;
                    break;

                case RX_DATA_CRC2:
                    // Example: a CRC1 byte of 0x34 and a CRC2 byte of 0x12 give crc = 0x34 +
                    // 0x1200 = 0x1234.
                    crc += (data[0] & 0xFF) << 8;
                    if (crc != crcCalculated) {
                        logger_.warn(String.format("Wrong CRC16 ! Recv 0x%04X != Calc 0x%04X, sending NAK", crc, crcCalculated));
                        // The cache is cleared before the NAK, and the machine waits for the block
                        // to arrive again from its 0x01.
                        cache.clear();
                        currentState = READ_STATES.TX_NAK;
                    } else {
                        logger_.debug(String.format("CRC16 check successful 0x%04X", crc));
                        currentState = READ_STATES.TX_ACK_DATA;
                    }
                    break;

                case TX_NAK:
                    getConnection().pedanticWrite(NAK);
                    currentState = READ_STATES.RX_DATA_SOH;
                    break;

                case TX_ACK_DATA:
                    getConnection().pedanticWrite(ACK);
                    // After a 0x17 block the payload stays in cache until the final 0x03 block is
                    // acknowledged; only then is it moved to readCache_.
                    if (etx == 1) {
                        currentState = READ_STATES.RX_DATA_SOH;
                        logger_.debug("Got ETB, ACK sent, waiting for next block");
                    } else {
                        readCache_.append(cache);
                        currentState = READ_STATES.RX_EOT;
                        logger_.debug("Got ETX, ACK sent, waiting for EOT. Now having " + readCache_.getLength() + " bytes in cache");
                    }
                    break;

                case RX_EOT:
                    warnForNonExpectedByte(data[0], (byte) 0x04, "EOT");
                    // The frame ends whatever byte arrives here; a byte other than EOT is only
                    // logged.
                    currentState = READ_STATES.RX_END;
                    break;
            }
        }
    }
}
