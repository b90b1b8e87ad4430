/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.params;

public interface HttpParams extends org.apache.http.params.HttpParams {
}
