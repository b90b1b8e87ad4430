/*
 * Builds a connected pair of connectors for tests: it creates both from their IDs, applies the
 * same read timeouts and fixed write timeouts, accepts and establishes on the passive side in a
 * pooled thread, and connects the active side with retries until the passive side listens. After
 * open returns, the four fields hold the connectors and their established connections, and tests
 * reuse the pool for their own background steps. close() stops the pool and destroys every
 * connector created, even if open failed partway.
 */
package com.alnolix.de.jcomm;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: two connectors made by ConnectorCreator from their ID strings, one passive and
 * one active, connected to each other on 127.0.0.1; close() disconnects and destroys them.
 */
class Links implements AutoCloseable {

    /**
     * The cached pool runs the passive accept and any background reads that tests submit; close()
     * interrupts whatever is still running.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Every connector is added as soon as it is created, so close() destroys it even when a later
     * step of open throws.
     */
    final List<Connector> connectors = new ArrayList<Connector>();
    Connector passiveConnector;
    Connector activeConnector;
    Connection passive;
    Connection active;

    /**
     * Binds port 0 so the system picks a free port, then closes the socket; another process could
     * still take the port before it is used.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    Connector create(String id, long totalReadTimeout, long byteReadTimeout) throws CommException {
        Connector connector = ConnectorCreator.createConnector(id);
        connectors.add(connector);
        connector.setReadTimeouts(totalReadTimeout, byteReadTimeout);
        // Write timeouts are fixed at 2000 ms in total and 2000 ms per byte.
        connector.setWriteTimeouts(2000, 2000);
        return connector;
    }

    /** Connects (and establishes, the passive side in another thread) "<proto>p:" to "<proto>a:". */
    Links open(String passiveId, String activeId, long totalReadTimeout, long byteReadTimeout)
        throws Exception {
        passiveConnector = create(passiveId, totalReadTimeout, byteReadTimeout);
        activeConnector = create(activeId, totalReadTimeout, byteReadTimeout);
        // The passive connect blocks until the active side connects, so it runs in the pool.
        Future<Connection> accepted = inBackground(() -> {
            Connection c = passiveConnector.connect(5000);
            c.establish();
            return c;
        });
        // Connecting and establishing the active side in this thread lets a handshake complete
        // against the background passive side.
        active = connectWhenListening(activeConnector);
        active.establish();
        // Waits at most 10 s for the passive side, and rethrows its failure.
        passive = accepted.get(10, TimeUnit.SECONDS);
        return this;
    }

    /** The passive side binds in the background: retries while nobody listens yet. */
    static Connection connectWhenListening(Connector connector) throws Exception {
        // Up to 101 attempts with 20 ms pauses, about 2 s in all, before the refusal is rethrown.
        for (int attempt = 0; ; attempt++) {
            try {
                return connector.connect(5000);
            } catch (ConnectionRefusedException e) {
                if (attempt == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    <T> Future<T> inBackground(Callable<T> task) {
        return pool.submit(task);
    }

    public void close() throws Exception {
        // Stops the background tasks first, so none is still using a connector while it is
        // destroyed.
        pool.shutdownNow();
        for (Connector c : connectors) {
            c.destroy();
        }
    }
}
