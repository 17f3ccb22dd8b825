package clearing.ccc.http;

import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Secur32Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.CredentialsNotAvailableException;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.commons.httpclient.auth.NTLMScheme;
import org.apache.commons.httpclient.auth.RFC2617Scheme;
import org.apache.log4j.Logger;

/**
 * Simple CredentialsProvider implementation.
 * By default uses the local Windows domain for NTLM credentials (doesn't ask for the domain).
 * 
 */
public class DefaultCredentialsProvider implements CredentialsProvider {
    private static final Logger log = Logger.getLogger(DefaultCredentialsProvider.class);

    private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/http/Bundle");

    private String hostUserName;
    private String hostPassword;
    private String proxyUserName;
    private String proxyPassword;
    private String proxyNtlmDomain;

    private int numAuthenticationTries = 0;
    private int numAuthenticationTriesProxy = 0;

    /**
     *
     * @param hostUserName may be null
     * @param hostPassword may be null
     * @param proxyUserName may be null
     * @param proxyPassword may be null
     */
    public DefaultCredentialsProvider(String hostUserName, String hostPassword, String proxyUserName, String proxyPassword, String proxyNtlmDomain) {
        this.hostUserName = hostUserName;
        this.hostPassword = hostPassword;
        this.proxyUserName = proxyUserName;
        this.proxyPassword = proxyPassword;
        this.proxyNtlmDomain = proxyNtlmDomain;
    }

    /**
     * @param scheme - an RFC2617 (Basic, Digest) or NTLM authentication scheme
     */
    public Credentials getCredentials(final AuthScheme scheme, final String host, int port, boolean proxy) throws CredentialsNotAvailableException {
        String userName;
        String password;
        String ntlmDomain;

        if (proxy) {
            numAuthenticationTriesProxy++;

            if (numAuthenticationTriesProxy > 1) {
                throw new CredentialsNotAvailableException();
            }

            userName = proxyUserName;
            password = proxyPassword;
            ntlmDomain = proxyNtlmDomain;
        } else {
            numAuthenticationTries++;

            if (numAuthenticationTries > 1) {
                throw new CredentialsNotAvailableException();
            }

            userName = hostUserName;
            password = hostPassword;
            ntlmDomain = null;
        }

        if (userName == null || password == null) {
            throw new CredentialsNotAvailableException();
        }

        // TODO: split into separate CredentialsProviders?

        if (scheme instanceof RFC2617Scheme) {
            // Basic and Digest authentication schemes here
            return new UsernamePasswordCredentials(userName, password);
        } else if (scheme instanceof NTLMScheme) {
            // NTLM authentication scheme 

            try {
                // fall back to the local Windows domain when none is configured
                if (ntlmDomain == null || ntlmDomain.equals("")) {
                    ntlmDomain = getLocalWindowsDomain();
                }

                return new NTCredentials(userName, password, InetAddress.getLocalHost().getHostName(), ntlmDomain);
            } catch (UnknownHostException ex) {
                // Local host name could not be determined
                throw new CredentialsNotAvailableException(bundle.getString("DefaultCredentialsProvider.UNKNOWN_HOST_EXCEPTION"), ex);
            }
        } else {
            MessageFormat unknownAuthSchemeFormat = new MessageFormat(bundle.getString("DefaultCredentialsProvider.UNKNOWN_AUTH_SCHEME_ERROR"));
            throw new CredentialsNotAvailableException(unknownAuthSchemeFormat.format(new Object[]{scheme.getSchemeName()}));
        }
    }

    private String getLocalWindowsDomain() {
        // the domain is the part before the backslash of the SAM compatible user name
        try {
            // TODO: check that results correct on different Windows versions

            String samCompatibleUserName = Secur32Util.getUserNameEx(Secur32.EXTENDED_NAME_FORMAT.NameSamCompatible);

            if (samCompatibleUserName != null && samCompatibleUserName.indexOf('\\') > 0) {
                String[] parts = samCompatibleUserName.split("\\\\");

                return parts[0];
            }
        } catch (Exception ex) {
            log.error(bundle.getString("DefaultCredentialsProvider.GET_LOCAL_WINDOWS_DOMAIN_ERROR"), ex);
        }

        return null;
    }
}
