/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends org.apache.http.client.methods.HttpGet implements HttpUriRequest {

    public HttpGet(String uri) {
        super(uri);
    }
}
