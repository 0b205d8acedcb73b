package app.request;

import android.app.Activity;

import com.zalsatra.etools.R;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TrustManager implementation that checks the server chain with the default trust managers
 * and additionally pins the issuer organization of the server certificate.
 */
public final class PinningTrustManager implements X509TrustManager {

    /** UI context for localizing message strings. */
    public final Activity activity;

    /** Request info for recording the TLS auth types. Can be null. */
    public final RequestInfo session;

    /**
     * Creates a new trust manager with issuer pinning.
     *
     * @param activity UI context for localizing message strings.
     * @param session  Request info for recording the TLS auth types. Can be null.
     */
    public PinningTrustManager(final Activity activity, final RequestInfo session) {
        super();
        this.activity = activity;
        this.session = session;
    }

    /**
     * Checking the client trust chain is not supported.
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        throw new UnsupportedOperationException("Unsupported method: checkClientTrusted");
    }

    /**
     * Checks the server's trust chain with the default trust managers. Additionally the chain
     * must consist of three certificates and the server certificate must be issued by the
     * organization "Let's Encrypt".
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                   throws CertificateException {

        // Rejects null or empty input up front, so the chain[0] read and the default checks never
        // see a missing chain.
        if (chain == null)
            throw new IllegalArgumentException("Parameter 'chain' is null");
        if (chain.length == 0)
            throw new IllegalArgumentException("Parameter 'chain' is empty");
        if (authType == null)
            throw new IllegalArgumentException("Parameter 'authType' is null");

        // The auth type is recorded before any check runs, so a rejected handshake still leaves
        // its auth type in the session.
        if (this.session != null)
            this.session.authTypes.add(authType);

        String issuer = null;
        final boolean trustedIssuer;
        try {
            final TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's default trusted roots.
            trustFactory.init((KeyStore) null);

            // Every default trust manager must accept the chain; the first rejection throws and is
            // wrapped into a CertificateException below.
            for (TrustManager trustManager : trustFactory.getTrustManagers())
                ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);

            // Issuer pinning: For a three-certificate trust chain, take the organization (O=)
            // from the issuer name of the server certificate and check that it matches.
            if (chain.length != 3) {
                // Any chain length other than three fails, and because issuer stays null the count
                // message is shown.
                trustedIssuer = false;
            }
            else {
                final String issuerName = chain[0].getIssuerDN().getName();
                if (issuerName != null) {
                    // Takes the text after the first "O=" up to the next comma. For "CN=R3,
                    // O=Let's Encrypt, C=US" this yields "Let's Encrypt". An O= that is the last
                    // attribute has no trailing comma, so issuer stays null.
                    final int orgIndex = issuerName.indexOf("O=");
                    if (orgIndex != -1) {
                        final int begin = 2 + orgIndex;
                        final int end = issuerName.indexOf(",", begin);
                        if (end != -1 && end >= begin)
                            issuer = issuerName.substring(begin, end);
                    }
                }
                // The match is exact and case-sensitive.
                trustedIssuer = "Let's Encrypt".equals(issuer);
            }
        } catch (Exception e) {
            // Failures from the factory lookup and from the default checks both surface as
            // CertificateException, which SearchTask maps to its certificate error.
            throw new CertificateException(e);
        }

        // Throw an exception if the server certificate is *not* a trusted Let's Encrypt certificate
        if (!trustedIssuer) {
            // A null issuer means the chain length or the issuer name gave no organization. A
            // non-null issuer means an organization was found but did not match.
            if (issuer == null)
                throw new CertificateException(this.activity.getString(R.string.error_certificate_pinning_issuer_count,
                        chain.length));
            else
                throw new CertificateException(this.activity.getString(R.string.error_certificate_pinning_issuer_name,
                        issuer));
        }
    }

    /**
     * Not supported.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Any caller that asks for accepted issuers gets an exception, not an empty array.
        throw new UnsupportedOperationException("Unsupported method: getAcceptedIssuers");
    }
}
