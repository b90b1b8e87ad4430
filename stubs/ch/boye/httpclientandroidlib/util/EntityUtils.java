/* Stand-in for ch.boye.httpclientandroidlib (not served by Maven Central): hands the work on to Apache httpclient 4.5. */
package ch.boye.httpclientandroidlib.util;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;

public final class EntityUtils {

    private EntityUtils() {
    }

    public static String toString(HttpEntity entity) throws IOException {
        return org.apache.http.util.EntityUtils.toString(entity);
    }
}
