/*
 * Performs one HTTP request over HttpURLConnection and records status, headers, body and timing in
 * a shared HttpResponse. connect() does the blocking work; start() runs it on a new thread and
 * posts the outcome to the main thread. The state field, from HttpTask, ties the paths together.
 * cancel() marks it CANCELLED, and connect() and the posted callback check it, so a cancelled
 * request reports nothing. Bodies go to memory, or to the output file for a 2xx answer.
 */
package net.vallara.internal.service.http;

import android.os.Handler;
import android.os.Looper;

import net.vallara.common.http.HttpResponse;
import net.vallara.error.AcbError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP client over HttpURLConnection: a GET, or a POST with a JSON body. connect() blocks; start()
 * runs it on a thread of its own and tells the listener on the main thread. With an output file
 * set, the body of a 2xx answer is written to that file (a download).
 */
public class HttpConnection extends HttpTask {
    /**
     * Applies separately to connecting and to each read, so a slow download can take longer than
     * 30 seconds in total.
     */
    private static final int TIMEOUT_MS = 30000;

    public final HttpResponse response;
    /** Method, url and status of the last answer, for logs. */
    public String responseSummary = "";
    public String failureMessage;

    private final HttpRequest.Method method;
    private final JSONObject body;
    private final Map<String, String> requestHeaders = new HashMap<String, String>();
    private File outputFile;
    private HttpResponse.HttpResponseListener listener;
    private AcbError error;
    private long responseTime;
    /**
     * Volatile because cancel() may run on another thread while connect() is still using the
     * connection.
     */
    private volatile HttpURLConnection urlConnection;

    public HttpConnection(String url) {
        this(url, HttpRequest.Method.GET, null);
    }

    public HttpConnection(String url, HttpRequest.Method method, JSONObject body) {
        this.response = new HttpResponse(url);
        this.method = method;
        this.body = body;
    }

    public final String getUrl() {
        return response.url;
    }

    public final void addHeader(String name, String value) {
        requestHeaders.put(name, value);
    }

    public final void setOutputFile(File file) {
        outputFile = file;
    }

    public final void setListener(HttpResponse.HttpResponseListener listener) {
        this.listener = listener;
    }

    public final AcbError getError() {
        return error;
    }

    /** When the answer came, in milliseconds since the epoch. */
    public final long getResponseTime() {
        return responseTime;
    }

    /** The body read as a JSON object, or null when it is none. */
    public final JSONObject getResponseJson() {
        // Null for a body written to the output file, or when the server sent no stream.
        if (response.body == null) {
            return null;
        }
        try {
            // Assumes UTF-8 text; a JSON array or malformed text also gives null.
            return new JSONObject(new String(response.body, "UTF-8"));
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    public final void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read only when the post runs, so a cancel() that lands
                        // after connect() ends still stops the callback.
                        HttpResponse.HttpResponseListener target = listener;
                        if (target == null) {
                            return;
                        }
                        // A request cancelled during connect() is left CANCELLED and reaches
                        // neither callback.
                        if (state == State.FINISHED) {
                            target.onResponse(response);
                        } else if (state == State.FAILED) {
                            target.onError(response, error);
                        }
                    }
                });
            }
        }, "HttpConnection").start();
    }

    /** Stops the request; the listener is told nothing more. */
    public final void cancel() {
        // The state is set before disconnecting, so the IOException the disconnect causes in a
        // running connect() cannot turn it into FAILED.
        state = State.CANCELLED;
        listener = null;
        HttpURLConnection connection = urlConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public final void connect() {
        // A request cancelled before it starts never opens a connection.
        if (state == State.CANCELLED) {
            return;
        }
        state = State.RUNNING;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(response.url).openConnection();
            urlConnection = connection;
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // Reading the status sends the request and waits for the answer, so connect and read
            // failures surface here as IOException.
            response.statusCode = connection.getResponseCode();
            response.message = connection.getResponseMessage();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key, which is skipped; only
                // the first value of a repeated header is kept.
                if (field.getKey() != null && !field.getValue().isEmpty()) {
                    response.headers.put(field.getKey(), field.getValue().get(0));
                }
            }
            // Error statuses carry their body on the error stream, which may be null, leaving body
            // null.
            InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                // Only a 2xx goes to the file. A 404 with a file set is read into memory instead,
                // so the error text is kept and the file is left alone.
                OutputStream out = outputFile != null && response.statusCode / 100 == 2
                        ? new FileOutputStream(outputFile) : new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                // For a file download the body stays null; the data is only in the file.
                if (out instanceof ByteArrayOutputStream) {
                    response.body = ((ByteArrayOutputStream) out).toByteArray();
                }
            }
            responseTime = System.currentTimeMillis();
            responseSummary = method + " " + response.url + " " + response.statusCode + " " + response.message + ".";
            // Keeps CANCELLED if cancel() arrived while the answer was being read.
            if (state != State.CANCELLED) {
                state = State.FINISHED;
            }
        } catch (IOException e) {
            // A timeout or refused connection lands here as IOException and is reported as error
            // "connection_failed" with the exception text.
            failureMessage = e.toString();
            error = new AcbError("connection_failed", failureMessage);
            if (state != State.CANCELLED) {
                state = State.FAILED;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
