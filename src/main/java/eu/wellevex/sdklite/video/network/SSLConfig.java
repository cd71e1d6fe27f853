/*
 * Loads a key store from a stream and builds a TLS SSLContext that trusts the store's entries,
 * with no client keys. The public constructor Base64-decodes the given password characters and
 * passes the result to a private constructor, which does the loading. Callers then take the socket
 * factory and trust manager from it, as RestClient does.
 */
package eu.wellevex.sdklite.video.network;

import android.util.Base64;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLConfig {

    private static final String SSL_PROTOCOL = "TLS";

    private final SSLContext sslContext;
    private final TrustManager[] trustManagers;

    public SSLConfig(InputStream certs, String keyStoreType, char[] encPass) {
        // new String(byte[]) uses the platform default charset to turn the decoded bytes into the
        // key store password.
        this(certs, keyStoreType, new String(Base64.decode(String.valueOf(encPass), Base64.DEFAULT)));
    }

    private SSLConfig(InputStream certs, String keyStoreType, String encPass) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(certs, encPass.toCharArray());
            TrustManagerFactory trustMgr = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            trustMgr.init(keyStore);

            trustManagers = trustMgr.getTrustManagers();
            sslContext = SSLContext.getInstance(SSL_PROTOCOL);
            // A null key manager array means no client certificate is offered, and a null
            // SecureRandom selects the default source.
            sslContext.init(null, trustManagers, null);
        } catch (Exception e) {
            // Any failure in loading or initialising becomes an unchecked exception, so the
            // constructor either yields a ready context or throws.
            throw new RuntimeException("ErrorReportDetail trying to load certificates keystore", e);
        }
    }


    public SSLContext getSslContext() {
        return sslContext;
    }

    public SSLSocketFactory getSocketFactory() {
        return this.sslContext.getSocketFactory();
    }

    public TrustManager[] getTrustManagers() {
        return trustManagers;
    }

    public X509TrustManager getTrustManager() {
        // The first trust manager must be an X509TrustManager, or this cast throws
        // ClassCastException.
        return (X509TrustManager) trustManagers[0];
    }

}
