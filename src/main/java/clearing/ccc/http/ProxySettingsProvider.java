package clearing.ccc.http;

/**
 * Provides proxy settings.
 *
 */
public interface ProxySettingsProvider {
    public ProxySettings getProxySettings();
}
