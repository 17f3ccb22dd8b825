/*
 * Checks how Main validates its configuration and how the program behaves when started as its own
 * JVM. The constructor throws on the first bad setting with the matching bundle message; on the
 * command line a bad configuration ends with 255 and help with 1; a normal run logs its start and
 * end. Child runs execute in the fixture's folder, so relative names such as config.ini and log/
 * resolve there.
 */
package clearing.ccc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.junit.Rule;
import org.junit.Test;

public class MainTest {

    /**
     * Expected messages come from the Main.* keys of this bundle, so the assertions follow
     * whatever text the bundle holds.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("clearing/ccc/Bundle");

    @Rule
    public ClearingCenterFixture cc = new ClearingCenterFixture();

    /** Runs the program as a user does, from the fixture's folder; returns the exit code. */
    private int runProgram(String... args) throws Exception {
        // Four fixed slots come before the program's own arguments.
        String[] command = new String[args.length + 4];
        command[0] = ClearingCenterFixture.JAVA;
        command[1] = "-cp";
        // Reusing the test's class path gives the child Main and its dependencies.
        command[2] = System.getProperty("java.class.path");
        command[3] = "clearing.ccc.Main";
        System.arraycopy(args, 0, command, 4, args.length);
        // Output and errors both go to out.txt in the fixture folder, which the help test reads
        // back.
        Process process = new ProcessBuilder(command).directory(cc.root).redirectErrorStream(true)
                .redirectOutput(new File(cc.root, "out.txt")).start();
        return process.waitFor();
    }

    @Test
    public void firstBadValueStopsTheStartWithItsMessage() throws Exception {
        String missing = cc.dir("missing").getPath();
        // Each case overrides one key (null drops it) and names the bundle key of the expected
        // message. Since config() rebuilds config.ini from the defaults every time, the cases do
        // not accumulate. "local host" contains a space, and the config file's own path gives a
        // download dir that is a file, not a folder.
        String[][] cases = {
            {"clearingcenter_user_name", null, "NO_CLEARING_CENTER_USERNAME_EXCEPTION"},
            {"clearingcenter_password", "", "NO_CLEARING_CENTER_PASSWORD_EXCEPTION"},
            {"clearingcenter_base_url", null, "NO_CLEARING_CENTER_URI_EXCEPTION"},
            {"clearingcenter_base_url", "http://local host/cc", "CLEARING_CENTER_URI_SYNTAX_EXCEPTION"},
            {"clearingcenter_upload_dir", null, "NO_CLEARING_CENTER_UPLOAD_DIR_EXCEPTION"},
            {"clearingcenter_upload_dir", missing, "CLEARING_CENTER_UPLOAD_DIR_ACCESS_EXCEPTION"},
            {"clearingcenter_upload_archive_dir", missing, "CLEARING_CENTER_UPLOAD_ARCHIVE_DIR_ACCESS_EXCEPTION"},
            {"clearingcenter_download_dir", "", "NO_CLEARING_CENTER_DOWNLOAD_DIR_EXCEPTION"},
            {"clearingcenter_download_dir", cc.config().getPath(), "CLEARING_CENTER_DOWNLOAD_DIR_ACCESS_EXCEPTION"},
            {"clearingcenter_download_archive_dir", missing, "CLEARING_CENTER_DOWNLOAD_ARCHIVE_DIR_ACCESS_EXCEPTION"},
        };
        for (String[] c : cases) {
            try {
                new Main(cc.config(c[0], c[1]));
                // fail carries the bundle key, so a case that passes validation is named in the
                // failure.
                fail(c[2]);
            } catch (CCCException ex) {
                // The first argument is only the assertion message, naming the case that failed.
                assertEquals(c[2], bundle.getString("Main." + c[2]), ex.getMessage());
            }
        }
        try {
            // A config file that does not exist gives an IOException naming the file, not a
            // CCCException.
            new Main(cc.dir("missing.ini"));
            fail();
        } catch (IOException ex) {
            assertTrue(ex.getMessage().contains("missing.ini"));
        }
    }

    @Test
    public void badConfigurationIsLoggedUnderInitAndExitsMinusOne() throws Exception {
        cc.config("clearingcenter_user_name", null);
        // 255 is what an exit code of -1 becomes on Unix-like systems, which keep only its low
        // byte.
        assertEquals(255, runProgram("-c", "config.ini"));
        // The log file lands under log/ in the working directory, which is the fixture folder.
        String log = cc.read("log/clearing-center-client.log");
        assertTrue(log.contains("init"));
        assertTrue(log.contains(bundle.getString("Main.NO_CLEARING_CENTER_USERNAME_EXCEPTION")));

        // A missing config file also ends with 255, although the constructor reports it with an
        // IOException rather than a CCCException.
        assertEquals(255, runProgram("-c", "missing.ini"));
    }

    @Test
    public void helpPrintsTheUsageAndExitsOne() throws Exception {
        assertEquals(1, runProgram("-h"));
        assertTrue(cc.read("out.txt").contains(bundle.getString("Main.PROGRAM_USAGE_STRING")));
    }

    @Test
    public void runWithBlankArchivesLogsStartAndFinishWithTheBuildNumber() throws Exception {
        cc.startStub();
        cc.write("server/outbox/a.txt", "A");
        // A blank download archive dir and an absent upload archive dir are both accepted, and the
        // download still takes place.
        cc.config("clearingcenter_download_archive_dir", "", "clearingcenter_upload_archive_dir", null);
        assertEquals(0, runProgram("-c", "config.ini"));
        assertEquals("A", cc.read("dl/a.txt"));
        String log = cc.read("log/clearing-center-client.log");
        assertTrue(log.contains("Clearing-Center-Client gestartet (Build 1)"));
        assertTrue(log.contains("Clearing-Center-Client beendet (Build 1)"));
    }
}
