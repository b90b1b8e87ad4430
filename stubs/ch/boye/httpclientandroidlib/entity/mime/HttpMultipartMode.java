/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.entity.mime;

public enum HttpMultipartMode {
    STRICT, BROWSER_COMPATIBLE, RFC6532
}
