/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.entity.mime;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.entity.HttpEntityWrapper;
import ch.boye.httpclientandroidlib.entity.mime.content.FileBody;

/**
 * Unlike the library's builder, only the mode, file parts and text parts can be set here; binary
 * bodies, boundary and charset have no setter.
 */
public class MultipartEntityBuilder {

    private final org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();

    public static MultipartEntityBuilder create() {
        return new MultipartEntityBuilder();
    }

    public MultipartEntityBuilder setMode(HttpMultipartMode mode) {
        builder.setMode(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()));
        return this;
    }

    public MultipartEntityBuilder addPart(String name, FileBody body) {
        builder.addPart(name, body);
        return this;
    }

    public MultipartEntityBuilder addTextBody(String name, String text) {
        builder.addTextBody(name, text);
        return this;
    }

    public HttpEntity build() {
        return new HttpEntityWrapper(builder.build());
    }
}
