// Stand-in for the ksoap2-android library: one HTTP/1.1 POST over a socket of its own (TLS for
// https, through the factory given, with the server's name checked). It keeps away from
// HttpsURLConnection, whose first use fixes the JVM-wide default TLS context.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class HttpServiceConnection implements ServiceConnection {

    private final URL url;
    private final int timeout;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /** For https: null takes the default factory. */
    protected SSLSocketFactory sslSocketFactory;
    private Socket socket;
    private int code = -1;
    private byte[] answer;

    HttpServiceConnection(String url, int timeout) throws IOException {
        this.url = new URL(url);
        this.timeout = timeout;
    }

    @Override
    public void setRequestProperty(String key, String value) {
        headers.put(key, value);
    }

    /** The request body, sent when the answer is first asked for. */
    @Override
    public OutputStream openOutputStream() {
        return body;
    }

    /**
     * The answer body is given for every status code, a 500 fault included, whereas the library's
     * connection returns HttpURLConnection's input stream, which throws for a status of 400 or
     * more.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        exchange();
        return new ByteArrayInputStream(answer);
    }

    @Override
    public int getResponseCode() throws IOException {
        exchange();
        return code;
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void exchange() throws IOException {
        if (code >= 0) {
            return;
        }
        String host = url.getHost();
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        socket.setSoTimeout(timeout);
        if ("https".equals(url.getProtocol())) {
            SSLSocketFactory factory = sslSocketFactory != null ? sslSocketFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket tls = (SSLSocket) factory.createSocket(socket, host, port, true);
            SSLParameters parameters = tls.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(parameters);
            tls.startHandshake();
            socket = tls;
        }
        StringBuilder request = new StringBuilder("POST ").append(url.getFile().isEmpty() ? "/" : url.getFile()).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(':').append(port).append("\r\n")
                .append("Content-Length: ").append(body.size()).append("\r\n")
                .append("Connection: close\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        OutputStream out = socket.getOutputStream();
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        body.writeTo(out);
        out.flush();

        InputStream in = socket.getInputStream();
        String status = line(in);
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Not an HTTP answer: " + status);
        }
        int length = -1;
        boolean chunked = false;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            String lower = header.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(lower.substring(15).trim());
            } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                chunked = true;
            }
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        if (chunked) {
            for (int size = Integer.parseInt(line(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) {
                content.write(in.readNBytes(size));
                line(in);
            }
        } else if (length >= 0) {
            content.write(in.readNBytes(length));
        } else {
            content.write(in.readAllBytes());
        }
        answer = content.toByteArray();
        code = Integer.parseInt(parts[1]);
    }

    /** One header line, without its CRLF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b < 0 && line.size() == 0) {
            throw new IOException("Connection closed by the server");
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
