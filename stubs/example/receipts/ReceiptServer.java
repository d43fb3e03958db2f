// Stand-in for the receipt verification server (service.receipts.example) that ReceiptVerifier
// posts purchase receipts to, which is not reachable from here. A small HTTP server on 127.0.0.1:
// it answers every receipt as not valid (meta 400 "ReceiptInvalid"); only a test's own call to
// setVerified(true) makes it answer valid (meta 200).
package example.receipts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class ReceiptServer {
    private final HttpServer server;
    private volatile boolean verified;
    private volatile String lastRequest;

    /** Starts the server on a free port of 127.0.0.1. */
    public ReceiptServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/receipt/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                lastRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
                String answer = verified
                        ? "{\"meta\":{\"code\":200,\"success_type\":\"Verified\"}}"
                        : "{\"meta\":{\"code\":400,\"error_type\":\"ReceiptInvalid\"}}";
                byte[] bytes = answer.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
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

    /** For tests only: answer receipts as valid from now on (false: not valid again). */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /** The last request as "METHOD /path body", or null before any. */
    public String getLastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }
}
