package clearing.ccc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.junit.rules.ExternalResource;

/**
 * A working folder with a config.ini and its directories, and the clearing-center stand-in from
 * stubs/ started on a free loopback port with its folder under server/.
 */
public class ClearingCenterFixture extends ExternalResource {

    /**
     * Child processes run on the same Java installation as the test JVM.
     */
    public static final String JAVA = System.getProperty("java.home") + "/bin/java";

    public File root;
    public int port;
    private Process stub;

    protected void before() throws IOException {
        root = Files.createTempDirectory("ccc").toFile();
        // mkdirs also creates server, the common parent of outbox and inbox.
        for (String name : new String[]{"dl", "dla", "ul", "ula", "server/outbox", "server/inbox"}) {
            dir(name).mkdirs();
        }
    }

    protected void after() {
        if (stub != null) {
            stub.destroy();
        }
        try {
            // Reverse path order puts children before their parents, so each directory is already
            // empty when it is deleted; File.delete removes a symbolic link itself, not its
            // target.
            Files.walk(root.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public File dir(String name) {
        return new File(root, name);
    }

    /** Starts the stand-in for user anna, password geheim, with the stand-in's options. */
    public void startStub(String... options) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(JAVA, System.getProperty("basedir", ".") + "/stubs/ClearingCenterStub.java",
                dir("server").getPath(), "0", "anna", "geheim"));
        command.addAll(Arrays.asList(options));
        stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        if (line == null || !line.startsWith("ready on port ")) {
            throw new IOException("stand-in did not start: " + line);
        }
        // For example, the line "ready on port 51234" yields port 51234.
        port = Integer.parseInt(line.substring("ready on port ".length()));
    }

    /** Writes config.ini for the stand-in; pairs of key and value override it, a null value drops the key. */
    public File config(String... overrides) throws IOException {
        Properties config = new Properties();
        config.setProperty("clearingcenter_base_url", "http://localhost:" + port + "/cc");
        config.setProperty("clearingcenter_user_name", "anna");
        config.setProperty("clearingcenter_password", "geheim");
        config.setProperty("clearingcenter_download_dir", dir("dl").getPath());
        config.setProperty("clearingcenter_download_archive_dir", dir("dla").getPath());
        config.setProperty("clearingcenter_upload_dir", dir("ul").getPath());
        config.setProperty("clearingcenter_upload_archive_dir", dir("ula").getPath());
        // Arguments are read in key/value pairs: config("a", null) drops a, while config("a", "")
        // keeps a with an empty value.
        for (int i = 0; i < overrides.length; i += 2) {
            if (overrides[i + 1] == null) {
                config.remove(overrides[i]);
            } else {
                config.setProperty(overrides[i], overrides[i + 1]);
            }
        }
        File file = new File(root, "config.ini");
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        }
        return file;
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(dir(name).toPath()), "UTF-8");
    }

    public File write(String name, String content) throws IOException {
        File file = dir(name);
        // Replaces any existing file; the parent folder must already exist.
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }
}
