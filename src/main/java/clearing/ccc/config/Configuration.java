/*
 * Reads a properties file once, in the constructor, and then answers lookups made with the nested
 * Key enum. The constructor checks that the path exists, is readable and is a regular file before
 * loading it, and it always closes the stream it opens. After construction the loaded values never
 * change, and get only reads from them.
 */
package clearing.ccc.config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Configuration settings are stored in properties format.
 *
 */
public class Configuration {
    private static final Logger log = Logger.getLogger(Configuration.class);

    /**
     * The error messages come from this bundle, which is loaded when the class initializes, so a
     * missing bundle makes the class itself fail to load.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/config/Bundle");

    /**
     * Each constant carries the literal property name used in the file; only keyName is looked up,
     * never the constant's own name.
     */
    public static enum Key {
        CLEARING_CENTER_BASE_URL("clearingcenter_base_url"),
        CLEARING_CENTER_DOWNLOAD_DIR("clearingcenter_download_dir"),
        CLEARING_CENTER_DOWNLOAD_ARCHIVE_DIR("clearingcenter_download_archive_dir"),
        CLEARING_CENTER_UPLOAD_DIR("clearingcenter_upload_dir"),
        CLEARING_CENTER_UPLOAD_ARCHIVE_DIR("clearingcenter_upload_archive_dir"),
        CLEARING_CENTER_USERNAME("clearingcenter_user_name"),
        CLEARING_CENTER_PASSWORD("clearingcenter_password"),
        PROXY_USERNAME("proxy_user_name"),
        PROXY_PASSWORD("proxy_password"),
        PROXY_NTLM_DOMAIN("proxy_ntlm_domain"),
        PROXY_DETECTION_MODE("proxy_detection_mode"),
        PROXY_HOST("proxy_host"),
        PROXY_PORT("proxy_port"),
        CLEARING_UPLOAD_DELAY("clearingcenter_upload_delay"),
        ALLOW_INSECURE_SSL_CONNECTIONS("allow_insecure_ssl_connections"),
        MAINTENANCE_COOKIE_NAME("maintenance_cookie_name");

        private String keyName;

        private Key(String keyName) {
            this.keyName = keyName;
        }
    }

    private Properties config;

    public Configuration(File configFile) throws IOException {
        // This up-front check turns a missing path, a directory or an unreadable file into the
        // bundle's message with the path, rather than a bare FileNotFoundException.
        if (!configFile.exists() || !configFile.canRead() || !configFile.isFile()) {
            MessageFormat mf = new MessageFormat(bundle.getString("Configuration.CONFIGURATION_FILE_ACCESS_EXCEPTION"));
            throw new IOException(mf.format(new Object[]{configFile.toString()}));
        }

        config = new Properties();

        InputStream configIstream = null;

        try {
            configIstream = new BufferedInputStream(new FileInputStream(configFile));
            config.load(configIstream);
        } catch (IOException ex) {
            MessageFormat mf = new MessageFormat(bundle.getString("Configuration.CONFIGURATION_FILE_ACCESS_EXCEPTION"));
            log.error(mf.format(new Object[]{configFile.toString()}), ex);
            throw ex;
        } finally {
            // The stream stays null when the FileInputStream constructor throws, so close is only
            // called on a stream that was actually opened.
            if (configIstream != null) {
                configIstream.close();
            }
        }
    }

    public String get(Key key) {
        // Returns null when the file lacks the property; there are no defaults, so callers must
        // handle null.
        return config.getProperty(key.keyName);
    }
}
