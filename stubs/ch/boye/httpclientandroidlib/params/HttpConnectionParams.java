/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.params;

public final class HttpConnectionParams {

    private HttpConnectionParams() {
    }

    public static void setConnectionTimeout(HttpParams params, int timeout) {
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, timeout);
    }

    public static void setSoTimeout(HttpParams params, int timeout) {
        org.apache.http.params.HttpConnectionParams.setSoTimeout(params, timeout);
    }
}
