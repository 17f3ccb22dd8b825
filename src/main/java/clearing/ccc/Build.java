/*
 * Reads the build number from the classpath resource build.number, found through the thread's
 * context class loader, and parses its build.number.current property; the value stays -1 when the
 * resource or property is absent or empty.
 */
package clearing.ccc;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Build {

    private final static Logger log = Logger.getLogger(Build.class);

    /**
     * -1 means the build number is unknown; main prints it as-is in its start and finish log
     * lines.
     */
    private int buildNumber = -1;

    public Build() {
        ClassLoader currentLoader = Thread.currentThread().getContextClassLoader();
        InputStream istream = currentLoader.getResourceAsStream("build.number");
        if (istream != null) {
            try (InputStream closedIstream = istream) {
                Properties buildProperties = new Properties();
                buildProperties.load(istream);
                String buildString = buildProperties.getProperty("build.number.current");
                if (buildString != null && buildString.length() != 0) {
                    buildNumber = Integer.parseInt(buildString);
                }
            } catch (IOException ex) {
                // Load failures are logged only, so the object is still built with buildNumber at
                // -1.
                log.error("Kann build.number nicht ermitteln");
            }
        }
    }

    public int getBuildNumber() {
        return buildNumber;
    }

}
