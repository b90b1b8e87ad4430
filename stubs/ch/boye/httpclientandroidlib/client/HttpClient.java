/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import java.io.IOException;

public interface HttpClient {

    HttpResponse execute(HttpUriRequest request) throws IOException;
}
