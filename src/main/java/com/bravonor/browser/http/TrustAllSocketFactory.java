package com.bravonor.browser.http;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache SSLSocketFactory whose sockets all come from its own TLS context instead of the parent's.
 */
public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * Created at field initialisation, so NoSuchAlgorithmException can escape the constructor.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    TrustAllSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Validate server certificates against the given trust store (or the system default if null)
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(truststore);

        // No key managers are given, so no client certificate is offered; null selects the default
        // random source.
        sslContext.init(null, factory.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Both the plain path and the layered path over an existing socket use the same context
        // and its trust managers.
        return sslContext.getSocketFactory().createSocket();
    }

    /**
     * The layered socket (over a proxy tunnel) is checked against the host name, as the parent
     * does.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

}
