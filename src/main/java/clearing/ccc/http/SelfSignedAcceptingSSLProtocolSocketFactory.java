/*
 * Builds the SSL sockets that Commons HttpClient 3 requests from a SecureProtocolSocketFactory.
 * The constructor picks a single underlying factory once: either the JDK default, which checks
 * server certificates, or a TLS context whose trust manager accepts every chain. Every
 * createSocket overload delegates to that factory. The overload taking HttpConnectionParams first
 * connects a plain socket under the connection timeout, then wraps it through the layered
 * overload, so the timeout bounds the TCP connect.
 */
package clearing.ccc.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * SSL socket factory that, when insecure connections are allowed, accepts any server certificate,
 * self-signed ones included; otherwise the JDK's default SSL socket factory checks the certificate.
 *
 */
public class SelfSignedAcceptingSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

    /**
     * Set only in the constructor and shared by all createSocket overloads.
     */
    private SSLSocketFactory socketFactory;

    public SelfSignedAcceptingSSLProtocolSocketFactory(boolean allowInsecureSslConnections) {
        if (!allowInsecureSslConnections) {
            socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            return;
        }

        // The check methods are empty and throw nothing, so any client or server chain passes; no
        // accepted issuers are advertised.
        TrustManager acceptAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave those to the JDK defaults; only the
            // trust manager is replaced.
            context.init(null, new TrustManager[]{acceptAll}, null);
            socketFactory = context.getSocketFactory();
        } catch (GeneralSecurityException ex) {
            // A missing TLS provider or a failed init reaches the caller as an unchecked exception
            // from the constructor.
            throw new IllegalStateException(ex);
        }
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return socketFactory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
        return socketFactory.createSocket(host, port, localAddress, localPort);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        int timeout = params.getConnectionTimeout();

        // In HttpConnectionParams, zero means no timeout, so the plain blocking connect of the
        // factory is used.
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }

        // connect the plain socket with the timeout, then lay SSL over it
        Socket socket = new Socket();
        // A null localAddress with localPort 0 lets the system pick the interface and port.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        try {
            socket.connect(new InetSocketAddress(host, port), timeout);
        } catch (java.net.SocketTimeoutException ex) {
            // The bound socket is closed here because the caller receives only the exception and
            // could not close it.
            socket.close();
            throw new ConnectTimeoutException("Timeout beim Verbindungsaufbau zu " + host + ":" + port, ex);
        }

        // With autoClose true, closing the SSL socket also closes the plain socket connected
        // above.
        return createSocket(socket, host, port, true);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return socketFactory.createSocket(socket, host, port, autoClose);
    }
}
