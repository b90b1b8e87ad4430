/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;
import ch.boye.httpclientandroidlib.entity.HttpEntityWrapper;
import ch.boye.httpclientandroidlib.params.HttpParams;

import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Unlike the library's DefaultHttpClient, a pooled Apache 4.5 client does the work, and a response
 * exposes only its entity and status line, with each getEntity call wrapping the entity anew.
 */
public class DefaultHttpClient implements HttpClient {

    private final org.apache.http.client.HttpClient client;

    public DefaultHttpClient() {
        this(null);
    }

    /** Takes the connection and socket timeouts of the given parameters. */
    public DefaultHttpClient(HttpParams params) {
        // Android's framework holds its own older org.apache.http.conn.ssl classes, which break
        // httpclient's SSLConnectionSocketFactory: https goes through the platform's TLS sockets.
        HttpClientBuilder builder = HttpClientBuilder.create().setConnectionManager(new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .register("https", new TlsSocketFactory())
                        .build()));
        // Of the given parameters only the connect and socket timeouts are read, where the
        // library's client honours its other parameters as well.
        if (params != null) {
            builder.setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(HttpConnectionParams.getConnectionTimeout(params))
                    .setSocketTimeout(HttpConnectionParams.getSoTimeout(params))
                    .build());
        }
        client = builder.build();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        final org.apache.http.HttpResponse response = client.execute(request);
        return new HttpResponse() {
            @Override
            public HttpEntity getEntity() {
                return response.getEntity() == null ? null : new HttpEntityWrapper(response.getEntity());
            }

            @Override
            public StatusLine getStatusLine() {
                return response.getStatusLine();
            }
        };
    }

    /** TLS over the platform's default socket factory, checking the host name. */
    private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {

        @Override
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        @Override
        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
                                    InetSocketAddress localAddress, HttpContext context) throws IOException {
            Socket plain = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                plain.bind(localAddress);
            }
            plain.connect(remoteAddress, connectTimeout);
            return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            ssl.startHandshake();
            return ssl;
        }
    }
}
