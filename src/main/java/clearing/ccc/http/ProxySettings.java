package clearing.ccc.http;

/**
 * Proxy host and port; a null or empty host name means no proxy.
 *
 */
public class ProxySettings {
    private String hostname;
    private int port;

    public ProxySettings(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }
}
