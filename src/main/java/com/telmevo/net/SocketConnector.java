/*
 * Opens plain or TLS sockets for the Connector interface and returns them as untyped Objects that
 * later calls cast back to Socket. For TLS, host name checking depends on the platform level. From
 * API 24 the socket's endpoint identification is set to HTTPS, so the handshake itself checks the
 * certificate against the host. On older levels the default hostname verifier checks the session
 * right after creation and closes the socket on failure. The remaining methods set keep-alive,
 * expose streams, half-close output and close the socket.
 */
package com.telmevo.net;

import android.os.Build;

import com.telmevo.commons.connection.Connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SocketConnector implements Connector {
    private SSLSocketFactory sslSocketFactory;

    public SocketConnector() {
        sslSocketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
    }

    @Override
    public final Object open(String host, int port, boolean secure) throws IOException {
        Object result = null;

        if (secure) {
            // createSocket connects immediately, but the TLS handshake has not yet run.
            SSLSocket sslSocket = (SSLSocket)sslSocketFactory.createSocket(host, port);
            if (Build.VERSION.SDK_INT >= 24) {
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                // Applies to the handshake that the first read or write starts, so a host mismatch
                // fails there.
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
            } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sslSocket.getSession())) {
                sslSocket.close();
                throw new SSLPeerUnverifiedException("Host name not verified: " + host);
            }
            result = sslSocket;
        } else {
            result = new Socket(host, port);
        }

        return result;
    }

    @Override
    public final void prepare(Object conn) throws IOException {
        ((Socket)conn).setKeepAlive(true);
    }

    @Override
    public final InputStream openInputStream(Object conn) throws IOException {
        return ((Socket)conn).getInputStream();
    }

    @Override
    public final OutputStream openOutputStream(Object conn) throws IOException {
        return ((Socket)conn).getOutputStream();
    }

    @Override
    public final void release(Object conn) throws IOException {
        ((Socket)conn).close();
    }

    @Override
    public final void shutdownOutput(Object conn) throws IOException {
        Socket socket = (Socket)conn;

        try {
            // A half-close: the peer sees end-of-stream, while this side can still read the reply.
            socket.shutdownOutput();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public final boolean isOutputShutdown(Object conn) {
        return ((Socket)conn).isOutputShutdown();
    }
}
