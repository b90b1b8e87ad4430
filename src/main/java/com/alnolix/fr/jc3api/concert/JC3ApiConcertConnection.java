/*
 * Wraps a connection in the Concert link layer. Outgoing payloads are framed as STX, DLE-escaped
 * data, ETX and an XOR LRC, then sent inside an ENQ/ACK/EOT exchange. Incoming frames go through
 * the mirror-image exchange and land in the inherited read cache. doWrite builds the frame and
 * hands it to writeFrame, which runs the sender state machine and allows three failed
 * acknowledgements before giving up. readFrame runs the receiver state machine, ACKing or NAKing
 * each frame by its LRC, and appends only accepted payloads to readCache_. Both machines switch
 * the connection to their own timeouts for each read and put the earlier ones back afterwards.
 */
package com.alnolix.fr.jc3api.concert;

import com.alnolix.de.jcomm.CommException;
import com.alnolix.de.jcomm.Connection;
import com.alnolix.de.jcomm.ReadTimeoutException;
import com.alnolix.de.jcomm.TimeoutRestorer;
import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;
import com.alnolix.fr.jc3api.JC3ApiC3ConnectionAsync;

import org.apache.log4j.Logger;

public class JC3ApiConcertConnection extends JC3ApiC3ConnectionAsync {

    /**
     * Receiver states: the RX_ states each wait for one byte from the line, and the TX_ states
     * answer the sender. RX_END leaves the loop, and UNSET only seeds the change-of-state logging.
     */
    enum READ_STATES {
        UNSET,
        RX_ENQ, RX_DATA_STX, RX_DATA, RX_DATA_DLE, RX_DATA_LRC, RX_EOT, RX_END,
        TX_ACK_ENQ, TX_ACK_DATA, TX_NAK
    };
    /**
     * Sender states, with the same RX_/TX_ split; TX_END ends the loop in writeFrame.
     */
    enum WRITE_STATES {
        UNSET,
        TX_ENQ, TX_DATA, TX_RESTART, TX_EOT, TX_END,
        RX_ACK_ENQ, RX_ACK_DATA
    };

    public JC3ApiConcertConnection(Connection conn, Logger logger) throws CommException {
        super(conn, logger);
        decoratorName_ = "Protocol Concert Connection (";
        decoratorName_ += getConnectionName();
        decoratorName_ += ")";
    }

    /**
     * XORs size bytes starting at offset, and size 0 gives 0. Example: bytes 0x31 0x10 0x03 0x03
     * give 0x31^0x10=0x21, then ^0x03=0x22, then ^0x03=0x21.
     */
    protected static byte calcLrc(byte[] data, int offset, int size) {
        byte lrc = 0;
        for (int i = 0; i < size; i++) {
            lrc ^= data[offset + i];
        }
        return lrc;
    }

    @Override
    protected int doWrite(byte[] data) throws CommException {
        int written = 0;
        // Null or empty payloads send nothing, not even ENQ, and report 0 bytes written.
        if (data != null && data.length != 0) {
            ByteBuffer bb = new ByteBuffer();
            bb.append((byte) 2); // STX
            for (int i = 0; i < data.length; i++) {
                // Only ETX and DLE get a DLE prefix, so the receiver never takes a payload byte
                // for the frame end. Payload 0x31 0x03 becomes 0x02 0x31 0x10 0x03 0x03 plus the
                // LRC.
                switch (data[i]) {
                case 3:  // ETX
                case 16: // DLE
                    bb.append((byte) 16);
                    bb.append(data[i]);
                    break;
                default:
                    bb.append(data[i]);
                    break;
                }
            }
            bb.append((byte) 3); // ETX
            // The LRC covers every byte after STX, including escape bytes and the closing ETX,
            // which is exactly what readFrame XORs back on its side.
            bb.append(calcLrc(bb.getArray(), 1, bb.getLength() - 1));
            // writeFrame returns the frame length only when the frame was ACKed, so callers see
            // either the full payload length or 0, never a partial count.
            if (writeFrame(bb) == bb.getLength()) {
                written = data.length;
            }
        }
        return written;
    }

    /**
     * Runs the sender side: ENQ, wait for ACK, send the frame, wait for ACK, then EOT. Returns the
     * length of bb once the frame is ACKed, or 0 after the third failed acknowledgement.
     */
    protected int writeFrame(ByteBuffer bb) throws CommException {
        WRITE_STATES fsm = WRITE_STATES.TX_ENQ;
        WRITE_STATES fsm_last = WRITE_STATES.UNSET;
        // cpt counts failed acknowledgement waits across both the ENQ phase and the data phase, so
        // three failures in total end the exchange.
        int cpt = 0;
        int written = 0;
        while (fsm != WRITE_STATES.TX_END) {
            if (fsm_last != fsm) {
                logger_.debug("Tx State : " + fsm.name());
                fsm_last = fsm;
            }
            switch (fsm) {
            case TX_ENQ:
                getConnection().pedanticWrite(ENQ);
                fsm = WRITE_STATES.RX_ACK_ENQ;
                break;
            case TX_DATA:
                getConnection().pedanticWrite(bb);
                fsm = WRITE_STATES.RX_ACK_DATA;
                break;
            case TX_EOT:
                getConnection().pedanticWrite(EOT);
                fsm = WRITE_STATES.TX_END;
                break;
            // A restart closes the current exchange with EOT and pauses on a Timer(700) before
            // bidding again with ENQ.
            case TX_RESTART:
                getConnection().pedanticWrite(EOT);
                new Timer(700).waitUntilExpired();
                fsm = WRITE_STATES.TX_ENQ;
                break;
            case RX_ACK_ENQ:
            case RX_ACK_DATA:
                byte[] ack = new byte[1];
                int size;
                // The restorer is created before configureAckWaitTimeouts changes anything, and
                // the finally puts the earlier timeouts back even when read throws.
                TimeoutRestorer restorer = new TimeoutRestorer(this);
                try {
                    configureAckWaitTimeouts();
                    size = getConnection().read(ack, ack.length);
                } finally {
                    restorer.restore();
                }
                // A read that returns 0 bytes is handled as a timeout with no answer.
                if (size == 0) {
                    logger_.warn("no response!");
                } else if (ack[0] != 6) { // ACK
                    logger_.warn("NAK/junk received! 0x" +
                            LogUtil.getByteToHexStr(ack[0]));
                } else {
                    switch (fsm) {
                    case RX_ACK_ENQ:
                        fsm = WRITE_STATES.TX_DATA;
                        break;
                    case RX_ACK_DATA:
                        written = bb.getLength(); // success!
                        fsm = WRITE_STATES.TX_EOT;
                        break;
                    default:
                        break;
                    }
                }
                // Still being in an RX_ACK state here means the byte was missing or was not ACK,
                // because a good ACK has already moved fsm on.
                if (fsm == WRITE_STATES.RX_ACK_ENQ ||
                        fsm == WRITE_STATES.RX_ACK_DATA) {
                    if (++cpt < 3) {
                        logger_.warn("Retry " + cpt + "/3");
                        switch (fsm) {
                        case RX_ACK_ENQ:
                            fsm = WRITE_STATES.TX_RESTART;
                            break;
                        case RX_ACK_DATA:
                            // Silence after the frame restarts the whole exchange, whereas a NAK
                            // or junk byte only resends the frame. Example: NAK, NAK, NAK logs
                            // retries 1/3 and 2/3, then sends EOT with 0 written.
                            if (size == 0) {
                                fsm = WRITE_STATES.TX_RESTART;
                            } else {
                                fsm = WRITE_STATES.TX_DATA;
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        // After the third failure EOT is still sent so that the exchange is
                        // closed, and written stays 0.
                        fsm = WRITE_STATES.TX_EOT;
                    }
                }
                break;
            default:
                break;
            }
        }
        return written;
    }

    @Override
    protected int doRead(byte[] data, int timeout) throws CommException {
        return super.doRead(data, timeout);
    }

    @Override
    protected void readFrame(int timeout) throws CommException {
        byte[] bdata = new byte[1];
        // data collects the unescaped payload of the current frame and is cleared whenever the
        // frame is NAKed.
        ByteBuffer data = new ByteBuffer();
        READ_STATES fsm = READ_STATES.RX_ENQ;
        READ_STATES fsm_last = READ_STATES.UNSET;
        boolean frameError = false;
        byte lrc = 0;
        while (fsm != READ_STATES.RX_END) {
            if (fsm_last != fsm) {
                // RX_ENQ is not logged because every call starts in that state.
                if (fsm != READ_STATES.RX_ENQ) {
                    logger_.debug("Rx State : " + fsm.name());
                }
                fsm_last = fsm;
            }
            switch (fsm) {
            case RX_ENQ:
            case RX_DATA_STX:
            case RX_DATA:
            case RX_DATA_DLE:
            case RX_DATA_LRC:
            case RX_EOT:
                int size;
                TimeoutRestorer restorer = new TimeoutRestorer(this);
                try {
                    // Waiting for ENQ uses whatever timeouts are already set. Once an exchange has
                    // started, the inter-character timeouts apply to each byte.
                    if (fsm != READ_STATES.RX_ENQ) {
                        configureInterCharTimeouts();
                    }
                    size = getConnection().read(bdata, bdata.length);
                    if (size == 0) {
                        if (fsm != READ_STATES.RX_ENQ) {
                            logger_.warn("Rx timeout in state " + fsm.name());
                            throw new ReadTimeoutException(getName());
                        }
                        // Going straight to RX_END makes the second switch ignore the stale
                        // content of bdata.
                        fsm = READ_STATES.RX_END;
                    }
                } finally {
                    restorer.restore();
                }
                break;
             default:
                break;
            }
            // The second pass acts on the byte just read, or sends the reply for the TX_ states,
            // which did no read above.
            switch (fsm) {
            case RX_ENQ:
                warnForNonExpectedByte(bdata[0], (byte) 5, "ENQ");
                // Any other byte is logged and skipped, and the machine stays in RX_ENQ until ENQ
                // or silence.
                if (bdata[0] == 5) {
                    fsm = READ_STATES.TX_ACK_ENQ;
                }
                break;
            case RX_DATA_STX:
                warnForNonExpectedByte(bdata[0], (byte) 2, "STX");
                // A non-STX byte keeps the machine waiting for STX but marks the frame. That frame
                // is then NAKed after its LRC even if the LRC matches.
                if (bdata[0] == 2) {
                    fsm = READ_STATES.RX_DATA;
                } else {
                    frameError = true;
                }
                break;
            case RX_DATA:
                // Every byte after STX goes into the LRC, DLE and ETX included, matching what
                // calcLrc covered on the sender side. Example: 0x31 0x10 0x03 0x32 0x03 yields the
                // payload 0x31 0x03 0x32.
                lrc ^= bdata[0];
                if (bdata[0] == 16) { // DLE
                    fsm = READ_STATES.RX_DATA_DLE;
                } else if (bdata[0] == 3) { // ETX
                    fsm = READ_STATES.RX_DATA_LRC;
                } else {
                    data.append(bdata[0]);
                }
                break;
            case RX_DATA_DLE:
                lrc ^= bdata[0];
                data.append(bdata[0]);
                // The escaped byte is kept whatever it is, although only DLE and ETX are expected
                // after a DLE.
                if (bdata[0] != 16 && bdata[0] != 3) {
                    logger_.warn("Got 0x10 0x" + LogUtil.getByteToHexStr(bdata[0]) + " in frame!");
                }
                fsm = READ_STATES.RX_DATA;
                break;
            case RX_DATA_LRC:
                // The LRC byte itself is not XORed in; it is only compared with the running value.
                if (bdata[0] != lrc) {
                    logger_.warn("LRC 0x" + LogUtil.getByteToHexStr(bdata[0]) +
                            " != 0x" + LogUtil.getByteToHexStr(lrc) + ", sending NAK");
                    data.clear();
                    fsm = READ_STATES.TX_NAK;
                } else if (frameError) {
                    logger_.warn("Got bad STX, sending NAK");
                    data.clear();
                    fsm = READ_STATES.TX_NAK;
                } else {
                    logger_.debug("LRC check successful 0x" + LogUtil.getByteToHexStr(bdata[0]));
                    fsm = READ_STATES.TX_ACK_DATA;
                }
                break;
            case RX_EOT:
                warnForNonExpectedByte(bdata[0], (byte) 4, "EOT");
                // Any byte ends the exchange here, and a byte other than EOT is only logged.
                fsm = READ_STATES.RX_END;
                break;
            case TX_ACK_ENQ:
                getConnection().pedanticWrite(ACK);
                fsm = READ_STATES.RX_DATA_STX;
                break;
            case TX_ACK_DATA:
                getConnection().pedanticWrite(ACK);
                // The payload reaches readCache_ only after the ACK has been written.
                readCache_.append(data);
                fsm = READ_STATES.RX_EOT;
                logger_.debug("Got ETX, ACK sent, waiting for EOT." +
                        " Now having " + readCache_.getLength() + " bytes in cache");
                break;
            case TX_NAK:
                getConnection().pedanticWrite(NAK);
                // the retransmitted frame is checked from scratch
                lrc = 0;
                frameError = false;
                fsm = READ_STATES.RX_DATA_STX;
                break;
            default:
                break;
            }
        }
    }

}
