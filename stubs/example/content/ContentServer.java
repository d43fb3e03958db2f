// Stand-in for the game's content server, the remote folder that FolderSync keeps the app's
// resource folder in step with (its index.json and the files the index lists), which is not
// reachable from here. A small HTTP server on 127.0.0.1 that serves a folder of this machine:
// GET of a path answers the file under the folder (404 when there is none), with an ETag; a
// request whose If-None-Match names the file's current ETag, or whose If-Modified-Since is not
// older than the file, is answered 304 (not modified).
package example.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class ContentServer {
    private final HttpServer server;

    /** Starts the server on a free port of 127.0.0.1, serving the files under root. */
    public ContentServer(final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                File file = new File(root, exchange.getRequestURI().getPath());
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                String etag = "\"" + Long.toHexString(file.lastModified()) + "-" + Long.toHexString(file.length()) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                long sinceMillis = -1;
                try {
                    sinceMillis = since == null ? -1 : ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                } catch (DateTimeParseException ignored) {
                }
                // Only an If-None-Match equal to the whole tag counts; a list, "*" or weak W/ tag
                // still gets 200, unlike HTTP.
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) || file.lastModified() / 1000 <= sinceMillis / 1000) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                byte[] bytes = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The server's address, e.g. "http://127.0.0.1:40123". */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
