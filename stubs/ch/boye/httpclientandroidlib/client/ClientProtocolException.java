/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.client;

public class ClientProtocolException extends org.apache.http.client.ClientProtocolException {
}
