/*
 * Stand-in for the puzzle web sites that CrozzWord's Defaults.puzzleSources name (author pages,
 * Cru Crytics, Litsoft, Houston Chronicle, USA Today), which cannot be reached here. It is an HTTP
 * proxy on 127.0.0.1: MicroEmulator is started with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT, and each request for http://HOST/PATH is answered from the file
 * SITES/HOST/PATH; a path ending in '/' serves that folder's index.html.
 *
 *     java stubs/PuzzleSites.java stubs/sites 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class PuzzleSites {
    private final HttpServer server;
    private final Path sites;

    /** Serves the folder sites on 127.0.0.1 at the port, 0 for any free one. */
    public PuzzleSites(Path sites, int port) throws IOException {
        this.sites = sites.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
        Path file = sites.resolve(host + path).normalize();
        if (!file.startsWith(sites) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".puz") ? "application/octet-stream" : "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        PuzzleSites sites = new PuzzleSites(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("puzzle sites on 127.0.0.1:" + sites.port());
    }
}
