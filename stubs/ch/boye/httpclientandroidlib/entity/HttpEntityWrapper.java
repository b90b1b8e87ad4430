/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.entity;

import ch.boye.httpclientandroidlib.HttpEntity;

/** An Apache entity seen as this package's entity. */
public class HttpEntityWrapper extends org.apache.http.entity.HttpEntityWrapper implements HttpEntity {

    public HttpEntityWrapper(org.apache.http.HttpEntity wrappedEntity) {
        super(wrappedEntity);
    }
}
