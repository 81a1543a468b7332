package q9;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate verifier of the connections to the app's server (RequestParams.getVerifier): the
 * platform's trusted certificates in a TLS context.
 */
public class y_2 {
    public final X509TrustManager trustManager;
    public final SSLContext sslContext;

    public y_2() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }
}
