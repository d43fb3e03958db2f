/*
 * Starts a local JDK HttpServer that answers /index.json with a small JSON body and every other
 * path with 404, both with an ETag header. It fetches each path into a cache file through
 * HttpConnection. The test checks that the listener runs on the main thread, the status and
 * headers, that the body lands in the file on success, and that no file is written on a 404.
 */
package net.vallara.internal.service.http;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import net.vallara.common.http.HttpResponse;
import net.vallara.error.AcbError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpConnectionTest {
    private HttpResponse answered;
    private boolean onMainThread;

    @Test
    public void downloadsToFileAndTellsListenerOnMainThread() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/index.json");
                byte[] body = (found ? "{\"v\":1}" : "none").getBytes("UTF-8");
                exchange.getResponseHeaders().set("ETag", "e1");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "index.json");
        // The server is stopped in finally, so it goes down even when an assertion fails.
        try {
            fetch(base + "/index.json", file);
            assertTrue(onMainThread);
            assertTrue(answered.isSuccess());
            assertEquals("e1", answered.headers.get("Etag"));
            assertEquals("{\"v\":1}", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

            // The first download is deleted, so a file present after the 404 fetch could only come
            // from that fetch.
            assertTrue(file.delete());
            fetch(base + "/missing", file);
            assertEquals(404, answered.statusCode);
            assertFalse(answered.isSuccess());
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Starts the request and polls up to 400 times at 10 ms, about 4 seconds, idling the main
     * looper each time so a response posted there is delivered. answered is reset first so the
     * previous response cannot end the wait.
     */
    private void fetch(String url, File file) throws InterruptedException {
        answered = null;
        HttpConnection connection = new HttpConnection(url);
        connection.setOutputFile(file);
        connection.setListener(new HttpResponse.HttpResponseListener() {
            @Override
            public void onResponse(HttpResponse response) {
                // Set before answered, so by the time the polling loop sees answered, onMainThread
                // describes this call.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                answered = response;
            }

            // Errors are ignored; the 404 arrives through onResponse, as the test asserts.
            @Override
            public void onError(HttpResponse response, AcbError error) {
            }
        });
        connection.start();
        for (int i = 0; i < 400 && answered == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
