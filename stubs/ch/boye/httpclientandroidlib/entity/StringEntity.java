/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.UnsupportedEncodingException;

public class StringEntity extends org.apache.http.entity.StringEntity implements HttpEntity {

    public StringEntity(String string) throws UnsupportedEncodingException {
        super(string);
    }

    public StringEntity(String string, String charset) throws UnsupportedEncodingException {
        super(string, charset);
    }
}
