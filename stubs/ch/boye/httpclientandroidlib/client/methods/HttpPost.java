/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost implements HttpUriRequest {

    public HttpPost(String uri) {
        super(uri);
    }
}
