/*
 * Builds a configured commons HttpClient. It installs an https protocol backed by a custom socket
 * factory and a multithreaded connection manager, sets timeouts, the credentials provider and the
 * user agent, and adds a proxy only when one is provided with a hostname.
 */
package clearing.ccc.http;

import java.util.ResourceBundle;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Logger;

/**
 * Factory for configuring and creating HttpClient.
 *
 */
public class HttpClientFactory {
    private static final Logger log = Logger.getLogger(HttpClientFactory.class);

    private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/http/Bundle");

    private HttpClientFactory() {
    }

    public static HttpClient newInstance(CredentialsProvider credentialsProvider,
            ProxySettingsProvider proxySettingsProvider, boolean allowInsecureSslConnections) {
        // Port 443 is the default used for https URLs that give no explicit port.
        Protocol selfSignedHttps = new Protocol("https", new SelfSignedAcceptingSSLProtocolSocketFactory(allowInsecureSslConnections), 443);

        // registerProtocol writes to a static registry, so it replaces the https handler for every
        // HttpClient in the JVM, and the flag from the latest call takes effect.
        Protocol.registerProtocol("https", selfSignedHttps);

        HttpClient newClient = new HttpClient(new MultiThreadedHttpConnectionManager());

        // Both limits are 20000 ms, or 20 s: the socket timeout bounds waiting for data, and the
        // connection timeout bounds opening the connection.
        newClient.getParams().setParameter("http.socket.timeout", new Integer(20000));
        newClient.getParams().setParameter("http.connection.timeout", new Integer(20000));
        newClient.getParams().setParameter("http.authentication.credential-provider", credentialsProvider);
        newClient.getParams().setParameter("http.useragent", bundle.getString("HttpClientFactory.HTTP_CLIENT_USER_AGENT"));

        HostConfiguration hc = new HostConfiguration();

        // With a null provider, or a null or empty hostname, no proxy is set and requests go
        // direct.
        if (proxySettingsProvider != null) {
            ProxySettings proxySettings = proxySettingsProvider.getProxySettings();

            if (proxySettings.getHostname() != null && !proxySettings.getHostname().equals("")) {
                hc.setProxy(proxySettings.getHostname(), proxySettings.getPort());
            }
        }

        newClient.setHostConfiguration(hc);

        return newClient;
    }
}
