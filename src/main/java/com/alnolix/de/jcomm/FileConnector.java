package com.alnolix.de.jcomm;

/**
 * Connector whose connections read the standard input and write the standard output ("stdio"
 * in {@link ConnectorCreator}), through a {@link JavaStreamConnection}.
 */
public class FileConnector extends Connector {

    public FileConnector() throws CommException {
        super(0xffffffffL); // 0xffffffff = infinite timeout
    }

    public String getName() {
        return "FileConnector(stdio)";
    }

    protected Connection doConnect() throws CommException {
        return new JavaStreamConnection(System.in, System.out);
    }

    protected void doDisconnect(Connection connection) throws CommException {
    }

    public void getNetworkInfo(StringBuffer type, StringBuffer localaddr,
                               StringBuffer remoteaddr, StringBuffer extrainfo) {
        type.replace(0, type.length(), "file");
        localaddr.replace(0, localaddr.length(), "stdin");
        remoteaddr.replace(0, remoteaddr.length(), "stdout");
    }

    public synchronized void destroy() throws CommException {
        disconnectAll();
        super.destroy();
    }
}
