package clearing.ccc.http;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;

import org.apache.log4j.Logger;

/**
 * Provides the system proxy settings for the web service URI (on Windows those of Windows/IE),
 * as the JDK's ProxySelector reports them with java.net.useSystemProxies.
 *
 */
public class WinProxySettingsProvider implements ProxySettingsProvider {
    private static final Logger log = Logger.getLogger(WinProxySettingsProvider.class);

    private URI webserviceUri;

    public WinProxySettingsProvider(URI webserviceUri) {
        this.webserviceUri = webserviceUri;
    }

    @Override
    public ProxySettings getProxySettings() {
        // read by the default ProxySelector when it is first used
        System.setProperty("java.net.useSystemProxies", "true");

        String host = null;
        int port = 0;

        for (Proxy proxy : ProxySelector.getDefault().select(webserviceUri)) {
            // a direct connection leaves the host null
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                host = address.getHostString();
                port = address.getPort();
                break;
            }
        }

        log.debug("proxy host: " + host);
        log.debug("proxy port: " + port);

        return new ProxySettings(host, port);
    }
}
