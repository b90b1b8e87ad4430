/*
 * Checks a host name against an SSL session by passing both to the verifier that
 * HttpsURLConnection reports as its default.
 */
package com.sylavex;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    /**
     * Read once when the class loads, so a default installed later through HttpsURLConnection is
     * not used here.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private LoadBalancedClient context;

    public AcceptAllHostnameVerifier(LoadBalancedClient fallback) {

    }

    @Override
    public final boolean verify(String host, SSLSession session) {
        return PLATFORM_VERIFIER.verify(host, session);
    }
}
