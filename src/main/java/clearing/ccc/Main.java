/*
 * Entry point of the clearing client. It sets up log4j file logging and picks the config file,
 * either from the -c argument or from a default under the common application data folder. The
 * constructor validates that configuration and stops at the first bad value with a CCCException
 * carrying a localized message. run then builds one HttpClient and executes a download command
 * followed by an upload command. A failure in one command is logged without stopping the other,
 * while any startup failure is logged under "init" and ends the process with exit code -1.
 */
package clearing.ccc;

import clearing.ccc.config.Configuration;
import clearing.ccc.http.DefaultCredentialsProvider;
import clearing.ccc.http.HttpClientFactory;
import clearing.ccc.http.ProxySettingsProvider;
import clearing.ccc.http.SimpleProxySettingsProvider;
import clearing.ccc.http.WinProxySettingsProvider;
import clearing.ccc.win32.ShellFolder;
import clearing.ccc.wsclient.Command;
import clearing.ccc.wsclient.FileDownloadCommand;
import clearing.ccc.wsclient.FileUploadCommand;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.auth.CredentialsProvider;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Main {

    /**
     * Assigned in main only after configureLog4j has attached the file appender; the constructor
     * warns through it, so main must set it before any Main is built.
     */
    private static Logger log;

    /**
     * Holds every user-facing text; all keys used here begin with "Main.".
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/Bundle");

    private CredentialsProvider credentialsProvider;

    private ProxySettingsProvider proxySettingsProvider;

    private URI webserviceUri;

    private File clearingUploadDir;

    private File clearingUploadArchiveDir;

    private File clearingDownloadDir;

    private File clearingDownloadArchiveDir;

    /**
     * True unless the config value is exactly "false", so a missing or misspelled value keeps the
     * delay on.
     */
    private boolean clearingUploadDelay;

    /**
     * False unless the config value is exactly "true"; the flag is only handed to
     * HttpClientFactory.
     */
    private boolean allowInsecureSslConnections;
    
    /**
     * Read without validation and passed unchanged to both commands.
     */
    private String maintenanceCookieName;

    /**
     * Checks run in this order: credentials, service URI, proxy, upload dir, upload archive,
     * download dir, download archive, then the flags. The first failing check throws, so later
     * fields stay unset.
     */
    public Main(File configFile) throws IOException, CCCException {
        Configuration config = new Configuration(configFile);

        String webServiceUserName = config.get(Configuration.Key.CLEARING_CENTER_USERNAME);
        String webServicePassword = config.get(Configuration.Key.CLEARING_CENTER_PASSWORD);

        if (webServiceUserName == null || webServiceUserName.equals("")) {
            throw new CCCException(bundle.getString("Main.NO_CLEARING_CENTER_USERNAME_EXCEPTION"));
        }

        if (webServicePassword == null || webServicePassword.equals("")) {
            throw new CCCException(bundle.getString("Main.NO_CLEARING_CENTER_PASSWORD_EXCEPTION"));
        }

        String webServiceUriString = config.get(Configuration.Key.CLEARING_CENTER_BASE_URL);
        if (webServiceUriString == null || webServiceUriString.equals("")) {
            throw new CCCException(bundle.getString("Main.NO_CLEARING_CENTER_URI_EXCEPTION"));
        }
        try {
            this.webserviceUri = new URI(webServiceUriString).normalize();
        } catch (URISyntaxException ex) {
            throw new CCCException(bundle.getString("Main.CLEARING_CENTER_URI_SYNTAX_EXCEPTION"));
        }

        String proxyDetectionMode = config.get(Configuration.Key.PROXY_DETECTION_MODE);
        String proxyUserName = config.get(Configuration.Key.PROXY_USERNAME);
        String proxyPassword = config.get(Configuration.Key.PROXY_PASSWORD);
        String proxyNtlmDomain = config.get(Configuration.Key.PROXY_NTLM_DOMAIN);

        // One provider holds both the service login and the optional proxy login; the proxy values
        // are passed even when they are null.
        credentialsProvider = new DefaultCredentialsProvider(webServiceUserName, webServicePassword, proxyUserName, proxyPassword, proxyNtlmDomain);

        // "windows" asks the system proxy settings for the service URI, and "config" takes host
        // and port from the config. Any other non-null mode leaves proxySettingsProvider null.
        if (proxyDetectionMode != null && (proxyDetectionMode.equals("windows") || proxyDetectionMode.equals("config"))) {
            if (proxyDetectionMode.equals("windows")) {
                proxySettingsProvider = new WinProxySettingsProvider(this.webserviceUri);
            } else if (proxyDetectionMode.equals("config")) {
                String proxyHost = config.get(Configuration.Key.PROXY_HOST);
                // A missing or non-numeric port throws NumberFormatException; it is unchecked, so
                // main's catch logs it as an init error.
                int proxyPort = Integer.parseInt(config.get(Configuration.Key.PROXY_PORT));

                proxySettingsProvider = new SimpleProxySettingsProvider(proxyHost, proxyPort);
            }
        }

        // With no mode configured, Windows defaults to system proxy detection, while other systems
        // keep the provider null.
        if (proxyDetectionMode == null && OperatingSystem.isWindows()) {
            proxySettingsProvider = new WinProxySettingsProvider(this.webserviceUri);
        }

        String clearingUploadDirName = config.get(Configuration.Key.CLEARING_CENTER_UPLOAD_DIR);

        if (clearingUploadDirName == null || clearingUploadDirName.equals("")) {
            throw new CCCException(bundle.getString("Main.NO_CLEARING_CENTER_UPLOAD_DIR_EXCEPTION"));
        }

        File clearingUploadDir = new File(clearingUploadDirName);
        // canRead is false for a path that does not exist, so this single check also rejects
        // missing directories.
        if (!clearingUploadDir.canRead() || !clearingUploadDir.canWrite() || !clearingUploadDir.isDirectory()) {
            throw new CCCException(bundle.getString("Main.CLEARING_CENTER_UPLOAD_DIR_ACCESS_EXCEPTION"));
        }
        this.clearingUploadDir = clearingUploadDir;

        String clearingUploadArchiveDirName = config.get(Configuration.Key.CLEARING_CENTER_UPLOAD_ARCHIVE_DIR);

        // The archive directory is optional: when it is blank, only a warning is logged and the
        // field stays null when it reaches the command.
        if (clearingUploadArchiveDirName != null && !clearingUploadArchiveDirName.equals("")) {
            File clearingUploadArchiveDir = new File(clearingUploadArchiveDirName);
            if (!clearingUploadArchiveDir.canRead() || !clearingUploadArchiveDir.canWrite() || !clearingUploadArchiveDir.isDirectory()) {
                throw new CCCException(bundle.getString("Main.CLEARING_CENTER_UPLOAD_ARCHIVE_DIR_ACCESS_EXCEPTION"));
            }
            this.clearingUploadArchiveDir = clearingUploadArchiveDir;
        } else {
            log.warn(bundle.getString("Main.NO_CLEARING_CENTER_UPLOAD_ARCHIVE_DIR"));
        }

        String clearingDownloadDirName = config.get(Configuration.Key.CLEARING_CENTER_DOWNLOAD_DIR);

        if (clearingDownloadDirName == null || clearingDownloadDirName.equals("")) {
            throw new CCCException(bundle.getString("Main.NO_CLEARING_CENTER_DOWNLOAD_DIR_EXCEPTION"));
        }

        File clearingDownloadDir = new File(clearingDownloadDirName);
        if (!clearingDownloadDir.canRead() || !clearingDownloadDir.canWrite() || !clearingDownloadDir.isDirectory()) {
            throw new CCCException(bundle.getString("Main.CLEARING_CENTER_DOWNLOAD_DIR_ACCESS_EXCEPTION"));
        }
        this.clearingDownloadDir = clearingDownloadDir;

        String clearingDownloadArchiveDirName = config.get(Configuration.Key.CLEARING_CENTER_DOWNLOAD_ARCHIVE_DIR);
        if (clearingDownloadArchiveDirName != null && !clearingDownloadArchiveDirName.equals("")) {
            File clearingDownloadArchiveDir = new File(clearingDownloadArchiveDirName);
            if (!clearingDownloadArchiveDir.canRead() || !clearingDownloadArchiveDir.canWrite() || !clearingDownloadArchiveDir.isDirectory()) {
                throw new CCCException(bundle.getString("Main.CLEARING_CENTER_DOWNLOAD_ARCHIVE_DIR_ACCESS_EXCEPTION"));
            }
            this.clearingDownloadArchiveDir = clearingDownloadArchiveDir;
        } else {
            log.warn(bundle.getString("Main.NO_CLEARING_CENTER_DOWNLOAD_ARCHIVE_DIR"));
        }

        String clearingUploadDelayStr = config.get(Configuration.Key.CLEARING_UPLOAD_DELAY);
        this.clearingUploadDelay = true;
        if (clearingUploadDelayStr != null && clearingUploadDelayStr.equals("false")) {
            this.clearingUploadDelay = false;
        }

        String allowInsecureSslConnectionsStr = config.get(Configuration.Key.ALLOW_INSECURE_SSL_CONNECTIONS);
        this.allowInsecureSslConnections = false;
        if (allowInsecureSslConnectionsStr != null && allowInsecureSslConnectionsStr.equals("true")) {
            this.allowInsecureSslConnections = true;
        }
        
        this.maintenanceCookieName = config.get(Configuration.Key.MAINTENANCE_COOKIE_NAME);

    }

    public void run() {
        // A single client, and with it the same credentials and proxy setup, is shared by both
        // commands.
        final HttpClient httpClient = HttpClientFactory.newInstance(credentialsProvider, proxySettingsProvider, allowInsecureSslConnections);

        // The anonymous subclass fills the list in its initializer, which fixes the order:
        // download runs before upload.
        List<Command> commands = new LinkedList<Command>() {
            {
                add(new FileDownloadCommand(clearingDownloadDir, clearingDownloadArchiveDir, webserviceUri, httpClient, maintenanceCookieName));
                add(new FileUploadCommand(clearingUploadDelay, clearingUploadDir, clearingUploadArchiveDir, webserviceUri, httpClient, maintenanceCookieName));
            }
        };

        // Each command gets its own try, and Throwable covers Errors too, so a failed download
        // still lets the upload run. The message names the command through its toString.
        for (Command c : commands) {
            try {
                c.execute();
            } catch (Throwable t) {
                MessageFormat mf = new MessageFormat(bundle.getString("Main.GENERAL_EXECUTION_ERROR"));

                log.error(mf.format(new Object[]{c}), t);
            }
        }
    }

    public static void usage() {
        System.out.println(bundle.getString("Main.PROGRAM_USAGE_STRING"));
    }

    public static void main(String[] args) {
        // Set before the first Logger call, since that first call starts log4j's default setup,
        // which reads this property.
        System.setProperty("log4j.configuration", "log4j.ini");

        // This first pass only looks for the debug flag. It accepts "-" or "/" prefixes in any
        // letter case.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-debugjni") || args[i].equalsIgnoreCase("/debugjni")) {
                Logger.getLogger("com.jniwrapper").setLevel(Level.DEBUG);
            }
        }

        try {
            configureLog4j();

            log = Logger.getLogger(Main.class);

            String configFilename = null;
            // -c takes the following argument as the path, and a later -c overrides an earlier
            // one. -h, or a -c without a path, prints usage and exits with status 1 before any
            // work is done.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("/c")) {
                    if (i + 1 == args.length) {
                        usage();
                        System.exit(1);
                    }
                    configFilename = args[i + 1];
                } else if (args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("/h")) {
                    usage();
                    System.exit(1);
                }
            }
            if (configFilename == null) {
                // The default resolves to the common app-data folder, then the ccc.appdir system
                // property, then config.ini.
                configFilename = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + System.getProperty("ccc.appdir") + "/" + "config.ini";
            }
            
	        // Build is read once, so the start and finish messages show the same number.
	        Build build = new Build();
		    
            MessageFormat startFormat = new MessageFormat(bundle.getString("Main.EXECUTION_START"));
            log.debug(startFormat.format(new Object[]{build.getBuildNumber()}));
	        
            // Constructor validation errors and unchecked errors from run both reach the catch
            // below.
            new Main(new File(configFilename)).run();            
            
            MessageFormat finishFormat = new MessageFormat(bundle.getString("Main.EXECUTION_FINISHED"));
            log.debug(finishFormat.format(new Object[]{build.getBuildNumber()}));
            
        } catch (Throwable ex) {
            MessageFormat mf = new MessageFormat(bundle.getString("Main.GENERAL_EXECUTION_ERROR"));

            // log is still null if configureLog4j threw, so it is fetched here to get the error
            // recorded.
            if (log == null) {
                log = Logger.getLogger(Main.class);
            }

            log.error(mf.format(new Object[]{"init"}), ex);
            
            // -1 tells the caller that startup or the run failed; a normal finish returns without
            // calling exit.
            System.exit(-1);
        }
    }

    /**
     * On Windows the ccc.logdir system property overrides the default folder under common app
     * data. Elsewhere the logs go to ./log relative to the working directory. The file rolls at
     * 1MB and keeps up to 50 backups, about 51MB at most. activateOptions opens the file, so the
     * directory must already exist.
     */
    private static void configureLog4j() throws IOException {

        Logger root = Logger.getRootLogger();
        String logDirPath;

        if (OperatingSystem.isWindows()) {

            String defaultLogDirPath = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + System.getProperty("ccc.appdir") + "/log";
            logDirPath = System.getProperty("ccc.logdir", defaultLogDirPath);

        } else {
            logDirPath = new File("./log").getAbsolutePath();
        }

        String logFileName = logDirPath + "/" + "clearing-center-client.log";
        RollingFileAppender fileAppender = new RollingFileAppender(new PatternLayout("%d{dd.MM.yy HH:mm:ss} %-25c{1} - %m%n"), logFileName);
        fileAppender.setMaxFileSize("1MB");
        fileAppender.setMaxBackupIndex(50);
        fileAppender.activateOptions();
        root.addAppender(fileAppender);

    }

}
