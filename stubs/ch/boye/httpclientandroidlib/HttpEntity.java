/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib;

public interface HttpEntity extends org.apache.http.HttpEntity {
}
