/*
 * Lets an HTTPS connection accept a server certificate that signs itself, when the caller allows
 * it. modify installs a socket factory that getSelfSignedFactory builds once and then reuses. That
 * factory's trust manager checks a lone self-issued certificate itself and passes every other
 * chain to the platform's default trust manager.
 */
package com.renvilia.ops.licence;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import java.net.HttpURLConnection;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Lets a connection to a key server accept a self-signed server certificate when allowed
 * (parameter allowSelfSignedCert). Other certificates still go through the default trust checks.
 */
public class TrustModifier {
    private static final TrustModifier INSTANCE = new TrustModifier();

    private SSLSocketFactory mSelfSignedFactory;

    public static TrustModifier getInstance() {
        return INSTANCE;
    }

    /**
     * Plain HTTP connections, and calls with allowSelfSigned false, are left untouched; the
     * factory only affects sockets opened later, so this must run before the connection connects.
     */
    public void modify(HttpURLConnection conn, boolean allowSelfSigned) throws Exception {
        if (allowSelfSigned && conn instanceof HttpsURLConnection) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(getSelfSignedFactory());
        }
    }

    /**
     * Synchronized so concurrent first calls build the context only once; every later call returns
     * the cached factory.
     */
    private synchronized SSLSocketFactory getSelfSignedFactory() throws Exception {
        if (mSelfSignedFactory == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null key store makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager defaultManager = null;
            // If several X509 managers are returned, the last one wins.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    defaultManager = (X509TrustManager) manager;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new SelfSignedTrustManager(defaultManager)}, null);
            mSelfSignedFactory = context.getSocketFactory();
        }
        return mSelfSignedFactory;
    }

    private static class SelfSignedTrustManager implements X509TrustManager {
        private final X509TrustManager mDefault;

        SelfSignedTrustManager(X509TrustManager defaultManager) {
            mDefault = defaultManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            mDefault.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Accepts a lone certificate only when it is in its validity period and its signature
            // verifies against its own public key.
            if (chain != null && chain.length == 1 && chain[0].getSubjectX500Principal().equals(chain[0].getIssuerX500Principal())) {
                try {
                    chain[0].checkValidity();
                    chain[0].verify(chain[0].getPublicKey());
                    return;
                } catch (CertificateException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
            }
            mDefault.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return mDefault.getAcceptedIssuers();
        }
    }
}
