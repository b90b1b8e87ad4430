/*
 * Builds an X509 trust manager from a keystore: the embedded raw keystore resource when the
 * package has one, otherwise an empty keystore. It then hands that keystore to the platform's
 * default TrustManagerFactory and keeps the first X509 manager it returns. Every client check,
 * server check and accepted-issuer request is forwarded to that manager. The constructor logs each
 * branch only when the client's logger exists and accepts Level.ALL, and it updates the client's
 * trustAllCertificates flag as it goes.
 */
package com.sylavex;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class EmbeddedTrustManager implements X509TrustManager {

    /**
     * Set once by the constructor; all three overrides call through it, so it must be non-null
     * before any check runs.
     */
    private X509TrustManager delegate;
    private LoadBalancedClient context;

    /**
     * Throws CertificateException when the delegate rejects the chain; the catch passes it on
     * unchanged.
     */
    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.delegate.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            throw e;
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            this.delegate.checkServerTrusted(chain, authType);
        } catch (CertificateException ce) {
            throw ce;
        }
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

    /**
     * Requires fallback.context to be non-null, because its resources are read without a check;
     * fallback.logger may be null.
     */
    EmbeddedTrustManager(LoadBalancedClient fallback)
            throws Exception {
        if ((fallback.logger != null) && (fallback.logger.isLoggable(Level.ALL))) {
            fallback.logger.info("Creating NepwebX509TrustManager...");
        }

        // Starts false and becomes true only on the embedded-keystore path below.
        fallback.trustAllCertificates = false;
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());

        // getIdentifier returns 0 when the package has no raw resource of that name, which selects
        // the else branch.
        int identifier = fallback.context.getResources().getIdentifier(
                "mposkeystore", "raw", fallback.context.getPackageName());
        if (identifier > 0) {

            if ((fallback.logger != null) && (fallback.logger.isLoggable(Level.ALL))) {
                fallback.logger.info("Embedded keystore found. Loading certificate in the trust chain...");
            }

            InputStream in = fallback.context.getResources().openRawResource(identifier);
            try {
                String s = "KEYSTORE_PASSWORD";
                keystore.load(in, s.toCharArray());
            } finally {
                in.close();
                fallback.trustAllCertificates = true;
            }
        } else {
            if ((fallback.logger != null) && (fallback.logger.isLoggable(Level.ALL))) {
                fallback.logger.info("No embedded keystore found. Using system trust chain...");
            }
            // A null stream makes load initialise an empty keystore.
            keystore.load(null, "".toCharArray());
        }

        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keystore);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        // Keeps the first X509TrustManager and returns at once; if the factory gives none, the
        // constructor fails with the exception below.
        for (int i = 0; i < trustManagers.length; i++) {
            if ((trustManagers[i] instanceof X509TrustManager)) {
                this.delegate = ((X509TrustManager) trustManagers[i]);
                return;
            }
        }
        throw new Exception("Couldn't initialize");
    }
}
