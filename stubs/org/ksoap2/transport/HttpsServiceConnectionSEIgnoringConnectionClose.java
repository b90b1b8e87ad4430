// Stand-in for the ksoap2-android library: an HTTPS ServiceConnection whose socket factory the
// caller chooses.
package org.ksoap2.transport;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSEIgnoringConnectionClose extends HttpServiceConnection {

    public HttpsServiceConnectionSEIgnoringConnectionClose(String host, int port, String file, int timeout) throws IOException {
        super("https://" + host + ":" + port + file, timeout);
    }

    /** A null factory keeps the default one. */
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        sslSocketFactory = factory;
    }
}
