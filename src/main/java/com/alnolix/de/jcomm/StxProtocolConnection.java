package com.alnolix.de.jcomm;

import com.alnolix.de.jlog.LogUtil;
import com.alnolix.de.jutils.ByteBuffer;
import com.alnolix.de.jutils.Timer;

import java.util.logging.Logger;

/**
 * Decorates a connection with the STX protocol framing, set by {@link StxProtocolParameters}.
 *
 * <p>Each written block travels as one frame: <code>STX data ETX [LRC]</code>. In the data, STX,
 * ETX and DLE are sent as DLE followed by the byte inverted (iDLE), the byte itself (DLE) or the
 * byte with its MSB set (DLE+). The LRC is the XOR of the data and ETX. With ACK in use the
 * receiver answers ACK, or NAK for a bad LRC, and the sender repeats a frame that got no ACK
 * up to "retries" times, waiting the minimal frame delay (times the attempt number with
 * automatic delay increase) between frames.</p>
 *
 * <p>establish() synchronises both ends unless NoSynchronisation is set: the active side sends
 * SOH ENQ until it gets ACK, the passive side waits for SOH ENQ and answers ACK. The hooks
 * configureEstablishTimeouts and configureAckwaitTimeouts set the read timeouts of these waits;
 * here they keep the connection's read timeouts.</p>
 */
public class StxProtocolConnection extends ConnectionDecorator {

    static final byte SOH = 0x01;
    static final byte STX = 0x02;
    static final byte ETX = 0x03;
    static final byte ENQ = 0x05;
    static final byte ACK = 0x06;
    static final byte DLE = 0x10;
    static final byte NAK = 0x15;

    protected StxProtocolParameters parameters_;
    /** data of the last frame not yet delivered */
    protected ByteBuffer readCache_;
    /** bytes read from the connection but not yet parsed */
    protected ByteBuffer rawCache_;
    /** when the last frame was sent or received */
    protected long lastFrameMillis_;

    protected Logger stxLogger_ = Logger.getLogger("com.alnolix.de.jcomm.stx");

    public StxProtocolConnection(Connection connection, StxProtocolParameters parameters)
    throws CommException {
        super(connection);
        parameters_ = parameters;
        readCache_ = new ByteBuffer();
        rawCache_ = new ByteBuffer();
        lastFrameMillis_ = 0;
        decoratorName_ = "StxProtocolConnection(" + parameters.getName() + ", " + getConnectionName() + ")";
    }

    public StxProtocolParameters getParameters() {
        return parameters_;
    }

    /**
     * Establishes the decorated connection, then synchronises with the peer.
     *
     * @throws ConnectTimeoutException if the peer did not synchronise in time
     */
    public void establish() throws CommException {
        super.establish();
        int mode = getParameters().getSyncMode();
        if (mode != StxProtocolParameters.SynchronisationMode.ActiveSOHENQ
            && mode != StxProtocolParameters.SynchronisationMode.PassiveSOHENQ) {
            return;
        }
        TimeoutRestorer restorer = new TimeoutRestorer(this);
        try {
            configureEstablishTimeouts();
            boolean synchronised = false;
            int previous = -1;
            for (int attempt = 0; !synchronised && attempt <= getParameters().getRetries(); attempt++) {
                if (mode == StxProtocolParameters.SynchronisationMode.ActiveSOHENQ) {
                    getConnection().pedanticWrite(new byte[] {SOH, ENQ});
                    synchronised = readRaw(1) == ACK;
                } else {
                    // each byte read counts as one attempt only when the wait timed out
                    int b;
                    while (!synchronised && (b = readRaw(1)) >= 0) {
                        synchronised = previous == SOH && b == ENQ;
                        previous = b;
                    }
                    if (synchronised) {
                        getConnection().pedanticWrite(new byte[] {ACK});
                    }
                }
            }
            if (!synchronised) {
                CommException e = new ConnectTimeoutException(getName());
                e.appendInfo("no SOH ENQ synchronisation");
                throw e;
            }
            stxLogger_.finest(getName() + ": synchronised");
        } finally {
            restorer.restore();
        }
    }

    /** Sets the read timeouts of the synchronisation in establish. */
    protected void configureEstablishTimeouts() throws CommException {
    }

    /** Sets the read timeouts of the wait for ACK or NAK. */
    protected void configureAckwaitTimeouts() throws CommException {
    }

    /**
     * Sends the buffer as one frame.
     *
     * @return buffer.length, or 0 if the frame was not acknowledged
     */
    protected int doWrite(byte[] buffer) throws CommException {
        ByteBuffer frame = new ByteBuffer(STX);
        byte lrc = 0;
        for (int i = 0; i < buffer.length; i++) {
            byte b = buffer[i];
            lrc ^= b;
            if (b == STX || b == ETX || b == DLE) {
                frame.append(DLE);
                frame.append(escape(b));
            } else {
                frame.append(b);
            }
        }
        frame.append(ETX);
        if (getParameters().isUseLrc()) {
            frame.append((byte) (lrc ^ ETX));
        }
        int attempts = getParameters().usesAck() ? getParameters().getRetries() + 1 : 1;
        for (int attempt = 0; attempt < attempts; attempt++) {
            waitFrameDelay(attempt);
            int written = super.doWrite(frame.getArray());
            lastFrameMillis_ = System.currentTimeMillis();
            if (written != frame.getLength()) {
                return 0;
            }
            if (!getParameters().usesAck()) {
                return buffer.length;
            }
            int answer;
            TimeoutRestorer restorer = new TimeoutRestorer(this);
            try {
                configureAckwaitTimeouts();
                answer = readRaw(1);
            } finally {
                restorer.restore();
            }
            if (answer == ACK) {
                return buffer.length;
            }
            stxLogger_.fine(getName() + ": frame not acknowledged ("
                            + (answer < 0 ? "no answer" : "0x" + LogUtil.getByteToHexStr(answer))
                            + "), attempt " + (attempt + 1) + "/" + attempts);
        }
        return 0;
    }

    /**
     * Delivers the data of the received frames.
     *
     * @return the number of bytes delivered, 0 if no frame started within the read timeouts
     */
    protected int doRead(byte[] buffer, int length) throws CommException {
        if (readCache_.getLength() == 0 && !readFrame(length)) {
            return 0;
        }
        int count = Math.min(length, readCache_.getLength());
        System.arraycopy(readCache_.getArray(), 0, buffer, 0, count);
        readCache_.remove(0, count);
        return count;
    }

    /**
     * Reads one frame into readCache_, skipping anything before its STX; answers ACK or NAK if
     * ACK is in use.
     *
     * @return false if no STX came within the read timeouts
     * @throws ReadTimeoutException if a frame stopped before its end
     * @throws ProtocolViolatedException if the LRC stayed wrong after all retries
     */
    protected boolean readFrame(int length) throws CommException {
        for (int attempt = 0; ; attempt++) {
            int b;
            do {
                b = readRaw(length);
                if (b < 0) {
                    return false;
                }
            } while (b != STX);
            ByteBuffer data = new ByteBuffer();
            byte lrc = 0;
            while ((b = readFrameByte(length)) != ETX) {
                if (b == DLE) {
                    b = unescape((byte) readFrameByte(length));
                }
                data.append((byte) b);
                lrc ^= (byte) b;
            }
            boolean ok = true;
            if (getParameters().isUseLrc()) {
                ok = (byte) readFrameByte(length) == (byte) (lrc ^ ETX);
            }
            lastFrameMillis_ = System.currentTimeMillis();
            if (getParameters().usesAck()) {
                getConnection().pedanticWrite(new byte[] {ok ? ACK : NAK});
            }
            if (ok) {
                readCache_.append(data);
                return true;
            }
            stxLogger_.fine(getName() + ": bad LRC in frame " + data.getAhexString());
            if (!getParameters().usesAck() || attempt >= getParameters().getRetries()) {
                CommException e = new ProtocolViolatedException(getName(), "bad LRC");
                e.appendInfo("frame " + data.getAhexString());
                throw e;
            }
        }
    }

    /** A byte inside a frame, which must come in time. */
    private int readFrameByte(int length) throws CommException {
        int b = readRaw(length);
        if (b < 0) {
            CommException e = new ReadTimeoutException(getName());
            e.appendInfo("frame incomplete");
            throw e;
        }
        return b;
    }

    /**
     * The next byte from the decorated connection, -1 if none came within the read timeouts.
     * With the ReadSize policy a read asks for up to length bytes at once; with SingleByte for
     * one.
     */
    protected int readRaw(int length) throws CommException {
        if (rawCache_.getLength() == 0) {
            int size = (getParameters().getReadingPolicy() == StxProtocolParameters.ReadingPolicy.ReadSize)
                       ? Math.max(length, 1) : 1;
            if (getConnection().read(rawCache_, size) == 0) {
                return -1;
            }
        }
        int b = rawCache_.getArray()[0] & 0xFF;
        rawCache_.remove(0, 1);
        return b;
    }

    private void waitFrameDelay(int attempt) {
        long delay = getParameters().getMinFrameDelay();
        if (getParameters().isAutoDelayIncrease()) {
            delay *= attempt + 1;
        }
        long wait = lastFrameMillis_ + delay - System.currentTimeMillis();
        if (wait > 0) {
            Timer.delay(wait);
        }
    }

    private byte escape(byte b) {
        switch (getParameters().getDleMode()) {
        case StxProtocolParameters.DleEscapingMode.InverseDle:
            return (byte) ~b;
        case StxProtocolParameters.DleEscapingMode.EscapeDleSetMsb:
            return (byte) (b | 0x80);
        default:
            return b;
        }
    }

    private int unescape(byte b) {
        switch (getParameters().getDleMode()) {
        case StxProtocolParameters.DleEscapingMode.InverseDle:
            return (~b) & 0xFF;
        case StxProtocolParameters.DleEscapingMode.EscapeDleSetMsb:
            return b & 0x7F;
        default:
            return b & 0xFF;
        }
    }

    /** Drops the data received and not yet delivered. */
    protected void doClear() throws CommException {
        readCache_.clear();
        rawCache_.clear();
    }

    protected void doHandleMessage(String group, String command, ByteBuffer data, ByteBuffer reply)
    throws CommException {
    }
}
