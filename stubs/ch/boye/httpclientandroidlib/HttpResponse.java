/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib;

import org.apache.http.StatusLine;

public interface HttpResponse {

    HttpEntity getEntity();

    StatusLine getStatusLine();
}
