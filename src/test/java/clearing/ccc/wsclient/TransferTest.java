package clearing.ccc.wsclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clearing.ccc.ClearingCenterFixture;
import clearing.ccc.Main;
import clearing.ccc.http.DefaultCredentialsProvider;
import clearing.ccc.http.HttpClientFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import org.apache.commons.httpclient.HttpClient;
import org.junit.Rule;
import org.junit.Test;

public class TransferTest {

    @Rule
    public ClearingCenterFixture cc = new ClearingCenterFixture();

    /**
     * Each call writes a new config.ini from the defaults, so overrides from one run do not carry
     * into the next.
     */
    private void run(String... overrides) throws Exception {
        new Main(cc.config(overrides)).run();
    }

    private boolean exists(String name) {
        // File.exists follows links, so a dangling link such as lost.txt counts as present only
        // through isSymbolicLink.
        return cc.dir(name).exists() || Files.isSymbolicLink(cc.dir(name).toPath());
    }

    @Test
    public void downloadCycleFetchesArchivesAndDeletesOnlyGoodFiles() throws Exception {
        cc.startStub();
        cc.write("server/outbox/a.txt", "A");
        cc.write("server/outbox/dup.txt", "new");
        cc.write("dla/dup.txt", "old");
        Files.createSymbolicLink(cc.dir("server/outbox/lost.txt").toPath(), cc.dir("gone").toPath());
        cc.dir("server/outbox/sub").mkdir();
        run();
        assertEquals("A", cc.read("dl/a.txt"));
        assertEquals("A", cc.read("dla/a.txt"));
        assertFalse(exists("server/outbox/a.txt"));
        // a duplicate is deleted on the server without download
        assertFalse(exists("server/outbox/dup.txt"));
        assertFalse(exists("dl/dup.txt"));
        // The archived copy with the same name keeps its old content.
        assertEquals("old", cc.read("dla/dup.txt"));
        // a CCCError answer and an error status leave the file on the server
        assertTrue(exists("server/outbox/lost.txt"));
        assertTrue(exists("server/outbox/sub"));
        assertFalse(exists("dl/lost.txt"));
    }

    @Test
    public void maintenanceRefusesRequestsWithoutTheCookie() throws Exception {
        cc.startStub("--maintenance", "wartung");
        cc.write("server/outbox/a.txt", "A");
        // Dated two minutes back so the upload delay does not hold the file.
        cc.write("ul/u.txt", "U").setLastModified(System.currentTimeMillis() - 120000);
        // Without the cookie, every request gets 503 before authentication, so nothing moves in
        // either direction.
        run();
        assertTrue(exists("server/outbox/a.txt"));
        assertTrue(exists("ul/u.txt"));
        run("maintenance_cookie_name", "wartung");
        assertEquals("A", cc.read("dl/a.txt"));
        assertFalse(exists("server/outbox/a.txt"));
        assertEquals("U", cc.read("server/inbox/u.txt"));
    }

    @Test
    public void uploadCycleSendsFilesOlderThanTheDelay() throws Exception {
        cc.startStub();
        cc.write("ul/old.txt", "O").setLastModified(System.currentTimeMillis() - 120000);
        cc.write("ul/fresh.txt", "F");
        cc.dir("ul/folder").mkdir();
        // the stand-in answers an in-band error for a file it cannot store
        cc.dir("server/inbox/refused.txt").mkdir();
        cc.write("server/inbox/refused.txt/keep", "K");
        cc.write("ul/refused.txt", "R").setLastModified(System.currentTimeMillis() - 120000);
        run();
        // The refused file stays in ul and is not archived.
        assertEquals("R", cc.read("ul/refused.txt"));
        assertFalse(exists("ula/refused.txt"));
        assertEquals("O", cc.read("server/inbox/old.txt"));
        assertEquals("O", cc.read("ula/old.txt"));
        assertFalse(exists("ul/old.txt"));
        // fresh.txt was just written, so the default delay holds it back; the folder is not sent.
        assertTrue(exists("ul/fresh.txt"));
        assertTrue(exists("ul/folder"));
        assertFalse(exists("server/inbox/fresh.txt"));

        // With the delay switched off, fresh.txt goes out now, while the folder still stays.
        run("clearingcenter_upload_delay", "false");
        assertEquals("F", cc.read("server/inbox/fresh.txt"));
        assertTrue(exists("ul/folder"));
    }

    @Test
    public void wrongPasswordTransfersNothing() throws Exception {
        cc.startStub();
        cc.write("server/outbox/a.txt", "A");
        cc.write("ul/u.txt", "U");
        run("clearingcenter_password", "falsch", "clearingcenter_upload_delay", "false");
        assertTrue(exists("server/outbox/a.txt"));
        assertFalse(exists("dl/a.txt"));
        assertTrue(exists("ul/u.txt"));
        assertFalse(exists("server/inbox/u.txt"));
    }

    @Test
    public void selfSignedHttpsNeedsTheInsecureFlag() throws Exception {
        String keystore = cc.dir("stub.p12").getPath();
        // keytool creates a throwaway self-signed key for CN=localhost that no CA has signed.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "changeit", "-dname", "CN=localhost", "-validity", "3650")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        cc.startStub("--https", keystore, "changeit");
        cc.write("server/outbox/a.txt", "A");
        String url = "https://localhost:" + cc.port + "/cc";
        // Without the flag the certificate is rejected and the file stays on the server.
        run("clearingcenter_base_url", url);
        assertTrue(exists("server/outbox/a.txt"));
        run("clearingcenter_base_url", url, "allow_insecure_ssl_connections", "true");
        assertEquals("A", cc.read("dl/a.txt"));
        assertFalse(exists("server/outbox/a.txt"));
    }

    @Test
    public void proxyModesReachTheServer() throws Exception {
        cc.startStub();
        // without a system proxy, mode windows connects directly
        cc.write("server/outbox/w.txt", "W");
        run("proxy_detection_mode", "windows");
        assertEquals("W", cc.read("dl/w.txt"));

        cc.write("server/outbox/a.txt", "A");
        run("clearingcenter_base_url", "http://clearing-center.invalid/cc", "proxy_detection_mode", "config",
                "proxy_host", "localhost", "proxy_port", String.valueOf(cc.port));
        assertEquals("A", cc.read("dl/a.txt"));
        assertFalse(exists("server/outbox/a.txt"));
    }

    @Test
    public void downloadRefusesAnIdOutsideTheDownloadDir() throws Exception {
        cc.startStub();
        cc.write("server/outbox/x", "X");
        HttpClient httpClient = HttpClientFactory.newInstance(new DefaultCredentialsProvider("anna", "geheim", null, null, null), null, false);
        DownloadCommand download = new DownloadCommand("../x", cc.dir("dl"), null, new URI("http://localhost:" + cc.port + "/cc"), httpClient, null);
        try {
            download.execute();
            fail();
        } catch (IOException ex) {
            assertFalse(download.wasFileDownloaded());
            // The fixture root, the parent of dl, stays free of x.
            assertFalse(exists("x"));
        }
    }
}
