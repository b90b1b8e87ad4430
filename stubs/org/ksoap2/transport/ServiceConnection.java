// Stand-in for the ksoap2-android library: one HTTP exchange with the SOAP server.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ServiceConnection {

    void setRequestProperty(String key, String value) throws IOException;

    OutputStream openOutputStream() throws IOException;

    /** The answer's body, the error body when the status is not 2xx. */
    InputStream openInputStream() throws IOException;

    int getResponseCode() throws IOException;

    void disconnect();
}
