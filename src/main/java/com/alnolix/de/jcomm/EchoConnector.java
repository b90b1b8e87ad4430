/*
 * Gives every connect its own in-memory pipe: the connection reads from a PipedInputStream whose
 * PipedOutputStream is its write side, so it reads back only bytes it wrote itself.
 */
package com.alnolix.de.jcomm;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Connector whose connections read back what was written to them ("echo" in
 * {@link ConnectorCreator}): a {@link JavaStreamConnection} over a pipe.
 */
public class EchoConnector extends Connector {

    public EchoConnector() throws CommException {
        super(0xffffffffL); // 0xffffffff = infinite timeout
    }

    public String getName() {
        return "EchoConnector";
    }

    protected Connection doConnect() throws CommException {
        // The pipe holds 64 * 1024 = 65536 bytes; a write that would overflow it blocks until
        // bytes are read.
        PipedInputStream input = new PipedInputStream(64 * 1024);
        try {
            return new JavaStreamConnection(input, new PipedOutputStream(input));
        } catch (IOException e) {
            // Connecting the output end can throw IOException; it leaves as a CommException named
            // after this connector.
            throw new CommException(e, getName());
        }
    }

    protected void doDisconnect(Connection connection) throws CommException {
    }

    public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                               StringBuffer remoteaddr, StringBuffer extrainfo) {
        type.replace(0, type.length(), "echo");
        localaddr.replace(0, localaddr.length(), "");
        remoteaddr.replace(0, remoteaddr.length(), "");
    }

    public synchronized void destroy() throws CommException {
        disconnectAll();
        super.destroy();
    }
}
