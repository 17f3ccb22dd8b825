/*
 * Hands back the fixed host and port given to the constructor and logs both at debug level on
 * every call.
 */
package clearing.ccc.http;

import org.apache.log4j.Logger;

/**
 * Provides proxy settings passed into constructor.
 *
 */
public class SimpleProxySettingsProvider implements ProxySettingsProvider {
    private static final Logger log = Logger.getLogger(SimpleProxySettingsProvider.class);

    private String host;
    private int port;

    public SimpleProxySettingsProvider(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public ProxySettings getProxySettings() {
        log.debug("proxy host: " + host);
        log.debug("proxy port: " + port);

        // Each call creates a new ProxySettings object.
        return new ProxySettings(host, port);
    }
}
