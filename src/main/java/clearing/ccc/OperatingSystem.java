package clearing.ccc;

/**
 * Tells which operating system the program runs on.
 *
 */
public class OperatingSystem {
    private OperatingSystem() {
    }

    /**
     * True when the os.name system property starts with "Windows".
     */
    public static boolean isWindows() {
        String osName = System.getProperty("os.name");

        return osName != null && osName.startsWith("Windows");
    }
}
