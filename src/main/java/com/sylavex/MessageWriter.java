package com.sylavex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes queued messages to the terminal's stream, in order, each one flushed. It stops when
 * interrupted or when the stream fails.
 */
public final class MessageWriter extends Thread {

    private final OutputStream out;
    private final Logger logger;
    private final LinkedBlockingQueue<Message2> messages = new LinkedBlockingQueue<>();

    public MessageWriter(OutputStream out, Logger logger) {
        this.out = out;
        this.logger = logger;
    }

    public void write(Message2 message) {
        messages.add(message);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                Message2 message = messages.take();
                out.write(message.bytes);
                out.flush();
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException e) {
            if (logger != null && logger.isLoggable(Level.ALL)) logger.info("[WRITER] " + e.getMessage());
        }
    }
}
