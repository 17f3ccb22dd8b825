/*
 * Stand-in for the clearing-center web service, which can't be had here; it is not the real
 * service. It serves only what the client calls, under any base path: <base>/list,
 * <base>/download?id=ID, <base>/delete?id=ID and POST <base>/upload, behind Basic authentication.
 * <folder>/outbox holds the files offered for download, <folder>/inbox receives the uploads.
 *
 * Start (no build needed):
 *   java stubs/ClearingCenterStub.java <folder> <port> <user> <password>
 *        [--maintenance <cookie name>] [--https <PKCS12 keystore> <store password>]
 * Port 0 takes a free port; the line "ready on port N" names it. With --maintenance, requests
 * without the cookie <cookie name>=true get 503.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClearingCenterStub {

    private final Path outbox;
    private final Path inbox;
    private final String authorization;
    private String maintenanceCookie;

    private ClearingCenterStub(String folder, String user, String password) throws IOException {
        outbox = Files.createDirectories(Paths.get(folder, "outbox"));
        inbox = Files.createDirectories(Paths.get(folder, "inbox"));
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        ClearingCenterStub stub = new ClearingCenterStub(args[0], args[2], args[3]);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1]));
        HttpServer server = null;
        for (int i = 4; i < args.length; i++) {
            if (args[i].equals("--maintenance")) {
                stub.maintenanceCookie = args[++i] + "=true";
            } else if (args[i].equals("--https")) {
                server = httpsServer(address, Paths.get(args[++i]), args[++i].toCharArray());
            }
        }
        if (server == null) {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (IOException ex) {
                respond(exchange, 500, ex.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ready on port " + server.getAddress().getPort());
    }

    private static HttpServer httpsServer(InetSocketAddress address, Path keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (maintenanceCookie != null && (cookies == null || !Arrays.asList(cookies.split(";\\s*")).contains(maintenanceCookie))) {
            respond(exchange, 503, "Wartungsarbeiten, bitte sp\u00e4ter erneut versuchen");
            return;
        }
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"clearing-center\"");
            respond(exchange, 401, "Anmeldung erforderlich");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // only the file name of an id counts, so no id reaches outside the outbox
        String id = query != null && query.startsWith("id=") ? Paths.get(query.substring(3)).getFileName().toString() : null;
        if (path.endsWith("/list")) {
            StringBuilder ids = new StringBuilder();
            try (DirectoryStream<Path> files = Files.newDirectoryStream(outbox)) {
                for (Path file : files) {
                    ids.append(file.getFileName()).append('\n');
                }
            }
            respond(exchange, 200, ids.toString());
        } else if (path.endsWith("/download") && id != null) {
            Path file = outbox.resolve(id);
            if (Files.exists(file)) {
                respond(exchange, 200, Files.readAllBytes(file));
            } else {
                respond(exchange, 200, "CCCError: unbekannte Id " + id);
            }
        } else if (path.endsWith("/delete") && id != null) {
            respond(exchange, 200, Files.deleteIfExists(outbox.resolve(id)) ? id : "CCCError: unbekannte Id " + id);
        } else if (path.endsWith("/upload") && exchange.getRequestMethod().equals("POST")) {
            String disposition = exchange.getRequestHeaders().getFirst("Content-Disposition");
            String name = Paths.get(disposition.replaceFirst(".*filename=", "")).getFileName().toString();
            try {
                Files.copy(exchange.getRequestBody(), inbox.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                respond(exchange, 200, name);
            } catch (IOException ex) {
                respond(exchange, 200, "CCCError: nicht gespeichert " + name);
            }
        } else {
            respond(exchange, 404, "CCCError: unbekannte Anfrage " + path);
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        respond(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
