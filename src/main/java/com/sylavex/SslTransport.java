/*
 * Lets the ksoap2 HTTPS transport use a given SSLSocketFactory. Each getServiceConnection call
 * builds a new connection from the stored host, port, file and timeout, requests keep-alive and
 * applies the factory before returning the connection.
 */
package com.sylavex;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import org.ksoap2.transport.HttpsServiceConnectionSEIgnoringConnectionClose;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;

public final class SslTransport extends HttpsTransportSE {
    /**
     * Fixed at construction and applied to every connection this transport creates.
     */
    private SSLSocketFactory socketFactory;

    public final ServiceConnection getServiceConnection() throws IOException {
        HttpsServiceConnectionSEIgnoringConnectionClose c = new HttpsServiceConnectionSEIgnoringConnectionClose(this.host, port, file, timeout);

        c.setRequestProperty("Connection", "keep-alive");
        c.setSSLSocketFactory(socketFactory);
        return c;
    }

    public SslTransport(String host, int port, String file, int timeout, SSLSocketFactory socketFactory) {
        super(host, port, file, timeout);
        this.socketFactory = socketFactory;
    }
}
