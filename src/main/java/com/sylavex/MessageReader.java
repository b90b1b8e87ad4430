package com.sylavex;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cuts the terminal's byte stream into messages: a lone ACK or NAK, or a frame from STX to ETX
 * followed by its LRC byte. Other bytes between messages are dropped. Once the stream ends or
 * fails, nextMessage returns null.
 */
public final class MessageReader extends Thread {

    private static final Object END = new Object();

    private final InputStream in;
    private final Logger logger;
    private final LinkedBlockingQueue<Object> messages = new LinkedBlockingQueue<>();

    public MessageReader(InputStream in, Logger logger) {
        this.in = in;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            int b;
            while (!isInterrupted() && (b = in.read()) >= 0) {
                if (b == Message2.ACK || b == Message2.NAK) {
                    messages.add(new Message2(false, new int[]{b}));
                } else if (b == Message2.STX) {
                    StringBuilder frame = new StringBuilder();
                    frame.append((char) b);
                    while ((b = in.read()) >= 0 && b != Message2.ETX) {
                        frame.append((char) b);
                    }
                    int lrc = b < 0 ? -1 : in.read();
                    if (lrc < 0) {
                        break;
                    }
                    frame.append((char) Message2.ETX).append((char) lrc);
                    int[] values = new int[frame.length()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = frame.charAt(i);
                    }
                    Message2 message = new Message2(false, values);
                    messages.add(new Message2(MessageFields.lrc(message.bytes) == (byte) lrc, values));
                }
            }
        } catch (IOException e) {
            if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[READER] " + e.getMessage());
        }
        messages.add(END);
    }

    /** Waits for the next message; null once the stream has ended. */
    public Message2 nextMessage() throws InterruptedException {
        Object next = messages.take();
        if (next == END) {
            messages.add(END);
            return null;
        }
        return (Message2) next;
    }
}
