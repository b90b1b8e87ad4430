// Stand-in for the ksoap2-android library: posts a SOAP envelope over HTTP and reads the answer
// into the envelope's bodyIn.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class HttpTransportSE {

    protected final String url;
    public int timeout = 20000;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public ServiceConnection getServiceConnection() throws IOException {
        return new HttpServiceConnection(url, timeout);
    }

    /**
     * Throws IOException when the server can't be reached, answers an HTTP error without a SOAP
     * envelope, or answers a SOAP fault (a SoapFault).
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request;
        try {
            request = envelope.write();
        } catch (Exception e) {
            throw new IOException("Can't write the SOAP envelope", e);
        }
        ServiceConnection connection = getServiceConnection();
        try {
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            // This stub sends SOAPAction and text/xml for any envelope, while ksoap2-android uses
            // application/soap+xml without SOAPAction for SOAP 1.2.
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            OutputStream out = connection.openOutputStream();
            out.write(request);
            out.flush();
            out.close();
            int code = connection.getResponseCode();
            InputStream in = connection.openInputStream();
            if (in == null) {
                throw new IOException("HTTP request failed, HTTP status: " + code);
            }
            try {
                envelope.parse(in);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("HTTP status " + code + ", unreadable SOAP answer", e);
            } finally {
                in.close();
            }
            // Unlike ksoap2-android, which leaves a fault in bodyIn for getResponse to throw, this
            // stub throws it from call.
            if (envelope.bodyIn instanceof SoapFault) {
                throw (SoapFault) envelope.bodyIn;
            }
        } finally {
            connection.disconnect();
        }
    }
}
