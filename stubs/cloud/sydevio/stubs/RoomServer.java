/*
 * Stand-in for the room server (BuildConfig.SERVER_ORIGIN) and the sample's media host, which
 * can't be had here: an HTTPS server on this machine. It answers /api/client-updates/android with
 * the JSON file it is given (read on each request), /downloads with a plain page, and any other
 * path with the file of that path under its folder of files, else 404. Its certificate
 * (room-server.p12, password "stand-in") names app-server.example and media.w3.org; stubs/hosts
 * points those names at this machine (see README).
 *
 * From the project's root (it reads stubs/room-server.p12):
 *   java stubs/cloud/sydevio/stubs/RoomServer.java [--port 443] --updates FILE --files DIR
 */
package cloud.sydevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RoomServer {
    private RoomServer() {
    }

    public static HttpsServer start(int port, Path updates, Path files) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/room-server.p12")) {
            keys.load(input, "stand-in".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        Path root = files.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/api/client-updates/android")) {
                    send(exchange, 200, "application/json", Files.exists(updates)
                            ? Files.readAllBytes(updates) : null);
                } else if (path.equals("/downloads")) {
                    send(exchange, 200, "text/html; charset=utf-8",
                            "<!doctype html><title>Downloads</title><p>Android</p>"
                                    .getBytes(StandardCharsets.UTF_8));
                } else {
                    Path file = root.resolve(path.substring(1)).normalize();
                    send(exchange, 200, Files.probeContentType(file), file.startsWith(root)
                            && Files.isRegularFile(file) ? Files.readAllBytes(file) : null);
                }
            }
        });
        server.start();
        return server;
    }

    /** A null body is a 404. */
    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        if (body == null) {
            status = 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type",
                type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        Path updates = Path.of("updates.json"), files = Path.of("stubs", "files");
        for (int index = 0; index + 1 < args.length; index += 2) {
            if (args[index].equals("--port")) port = Integer.parseInt(args[index + 1]);
            if (args[index].equals("--updates")) updates = Path.of(args[index + 1]);
            if (args[index].equals("--files")) files = Path.of(args[index + 1]);
        }
        start(port, updates, files);
        System.out.println("room server stand-in on https://127.0.0.1:" + port);
    }
}
