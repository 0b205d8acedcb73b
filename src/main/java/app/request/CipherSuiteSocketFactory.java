package app.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that wraps another SSL socket factory and enables the delegate's default
 * Cipher-Suites on each created socket, with some ECDHE-RSA AES-256 Cipher-Suites moved to the
 * end of the list.
 */
public final class CipherSuiteSocketFactory extends SSLSocketFactory {
    public final SSLSocketFactory delegate;

    /** Wraps {@code delegate} to decorate its sockets with {@link #filterCipherSuites}. */
    public CipherSuiteSocketFactory(final SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    /**
     * Re-organizes an array of enabled or supported Cipher-Suites so that the listed
     * ECDHE-RSA AES-256 Cipher-Suites, where present, come last.
     *
     * @param cipherSuites Cipher-Suites as they are available or enabled.
     * @return A re-arranged list of Cipher-Suites.
     */
    public static String[] filterCipherSuites(final String[] cipherSuites) {
        // Copies the input into a mutable list, so the caller's array is never modified. Suites
        // that are absent are skipped by the remove checks.
        final ArrayList<String> c = new ArrayList<>(Arrays.asList(cipherSuites));
        // Each listed suite is moved to the end. The three moves run in this order, so the moved
        // suites keep that order at the tail. For [A, CBC_SHA, B] the result is [A, B, CBC_SHA].
        if (c.remove("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA"))    c.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA");
        if (c.remove("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384")) c.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        if (c.remove("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")) c.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        return c.toArray(new String[c.size()]);
    }

    /** Looks up the default ciphers and filters them. */
    public static String[] getFilteredDefaultCiphers(final SSLSocketFactory factory) {
        return filterCipherSuites(factory.getDefaultCipherSuites());
    }

    @Override public String[] getDefaultCipherSuites() {
        return getFilteredDefaultCiphers(this.delegate);
    }

    @Override public String[] getSupportedCipherSuites() {
        // Only the order of the supported suites changes; the set stays the same.
        return filterCipherSuites(this.delegate.getSupportedCipherSuites());
    }

    /**
     * Every createSocket overload turns on the delegate's default suites in reordered form. The
     * cast assumes the delegate always returns SSLSockets.
     */
    @Override public Socket createSocket(final String host, final int port) throws IOException {
        final Socket s = this.delegate.createSocket(host, port);
        ((SSLSocket)s).setEnabledCipherSuites(getFilteredDefaultCiphers(this.delegate));
        return s;
    }

    @Override
    public Socket createSocket(final String host, final int port,
                               final InetAddress localHost, final int localPort)
                  throws IOException {
        final Socket s = this.delegate.createSocket(host, port, localHost, localPort);
        ((SSLSocket)s).setEnabledCipherSuites(getFilteredDefaultCiphers(this.delegate));
        return s;
    }

    @Override public Socket createSocket(final InetAddress host, final int port) throws IOException {
        final Socket s = this.delegate.createSocket(host, port);
        ((SSLSocket)s).setEnabledCipherSuites(getFilteredDefaultCiphers(this.delegate));
        return s;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port,
                               final InetAddress localAddress, final int localPort)
                  throws IOException {
        final Socket s = this.delegate.createSocket(address, port, localAddress, localPort);
        ((SSLSocket)s).setEnabledCipherSuites(getFilteredDefaultCiphers(this.delegate));
        return s;
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose)
                  throws IOException {
        // The layered overload wraps an existing socket, and gets the same suite setup as the
        // others.
        final Socket _s = this.delegate.createSocket(s, host, port, autoClose);
        ((SSLSocket)_s).setEnabledCipherSuites(getFilteredDefaultCiphers(this.delegate));
        return _s;
    }
}
