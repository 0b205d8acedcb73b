/*
 * Tests the certificate pinning of PinningTrustManager and the suite ordering of
 * CipherSuiteSocketFactory. Chains come from PKCS12 key stores read from the directory named by
 * the stubs.dir system property. assertRefused checks both that a chain is rejected and the exact
 * reason given.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric provides the Activity that the trust manager's constructor needs.
 */
@RunWith(RobolectricTestRunner.class)
public class PinningTrustManagerTest {

    /** The certificate chain of a key store that stubs/make-certs.sh made. */
    private static X509Certificate[] chain(String keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.dir") + "/" + keyStore)) {
            store.load(in, "stand-in".toCharArray());
        }
        // Only the first alias is read, so each key store is expected to hold a single entry.
        Certificate[] chain = store.getCertificateChain(store.aliases().nextElement());
        // copyOf with X509Certificate[].class gives the array type checkServerTrusted takes, and
        // throws ArrayStoreException if an entry is not X.509.
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    private static void assertRefused(PinningTrustManager pinning, X509Certificate[] chain, String message) {
        try {
            pinning.checkServerTrusted(chain, "RSA");
            // Reached only when the chain was accepted, which fails the test.
            fail("accepted");
        } catch (CertificateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void acceptsOnlyThreeCertificatesIssuedByLetsEncrypt() throws Exception {
        RequestInfo session = new RequestInfo();
        PinningTrustManager pinning = new PinningTrustManager(Robolectric.setupActivity(Activity.class), session);
        X509Certificate[] served = chain("server.p12");

        pinning.checkServerTrusted(served, "RSA");
        // An accepted check records its authType in the session, here once.
        assertEquals("[RSA]", session.authTypes.toString());
        // The first two certificates of a valid chain are refused by count alone.
        assertRefused(pinning, Arrays.copyOf(served, 2), "The server sent 2 certificates instead of 3.");
        assertRefused(pinning, chain("other.p12"), "The server certificate is issued by Other Issuer.");
    }

    @Test
    public void cipherSuitesKeepTheirOrderWithTheEcdheRsaAes256OnesMovedToTheEnd() {
        String[] suites = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384" };
        // The two other suites keep their input order, and the three ECDHE_RSA AES-256 ones come
        // last as CBC_SHA, CBC_SHA384, GCM_SHA384.
        assertEquals(Arrays.asList("TLS_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"),
                Arrays.asList(CipherSuiteSocketFactory.filterCipherSuites(suites)));
        // The input array keeps its first element, so the filter returns a new array instead of
        // reordering in place.
        assertEquals("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", suites[0]);
    }
}
