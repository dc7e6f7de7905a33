/*
 * A layered socket factory for Apache HttpClient. It makes TLS sockets whose server certificate
 * chains go to the platform's default trust manager, and whose host names are checked with the
 * browser-compatible verifier. Both ways in end in verifyHost, which closes the socket when the
 * name does not match: connectSocket opens a new connection, and createSocket layers TLS over an
 * existing socket. No client certificate is offered, because the key managers are null.
 */
package com.cynonex.common.EvShare.douban;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The https socket factory DoubanRequest registers for port 443: TLS sockets that check the
 * server's certificate against the platform trust store and verify the host name.
 */
public class DSSLSocketFactory implements LayeredSocketFactory {
    /**
     * One TLS context built in the constructor, shared by every socket this factory makes.
     */
    private final SSLContext sslContext;

    public DSSLSocketFactory() throws GeneralSecurityException {
        sslContext = SSLContext.getInstance("TLS");
        final X509TrustManager platformTrustManager = defaultTrustManager();
        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Server chains are judged only by the platform trust manager; its
                // CertificateException aborts the handshake.
                platformTrustManager.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // No issuers are advertised, which fits offering no client certificate.
                return new X509Certificate[0];
            }
        } }, null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        Socket socket = sock != null ? sock : createSocket();
        // Binds only when a local address or a positive port is given; a negative port becomes 0,
        // which lets the system choose one.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        // Connect and read timeouts come from the HttpClient parameters; 0 there means no limit.
        socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return verifyHost(socket, host);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket, such as a tunnel, and checks the host name just as a
        // direct connection does.
        return verifyHost(sslContext.getSocketFactory().createSocket(socket, host, port, autoClose), host);
    }

    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trusted certificates; the
        // first X509 manager found is used.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    private static Socket verifyHost(Socket socket, String host) throws IOException {
        if (socket instanceof SSLSocket) {
            try {
                // The browser-compatible verifier compares host with the names in the server
                // certificate of this socket's session.
                SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, (SSLSocket) socket);
            } catch (IOException e) {
                // Closed before the error is passed on, so a mismatched host leaves no open
                // connection.
                socket.close();
                throw e;
            }
        }
        return socket;
    }

    @Override
    public boolean isSecure(Socket sock) {
        // Every socket this factory makes is TLS.
        return true;
    }
}
