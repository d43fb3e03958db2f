package net.vallara.common.http;

import net.vallara.error.AcbError;

import java.util.Map;
import java.util.TreeMap;

/**
 * What an {@link net.vallara.internal.service.http.HttpConnection} received: status, headers
 * (names in any case) and body.
 */
public final class HttpResponse {
    public final String url;
    public int statusCode;
    public String message;
    /**
     * Case-insensitive, so get("content-type") finds "Content-Type". Names that differ only in
     * case share one entry.
     */
    public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    /** The body, or null when it went to the connection's output file. */
    public byte[] body;

    public HttpResponse(String url) {
        this.url = url;
    }

    /**
     * A 2xx answer, or 304 (not modified, the copy at hand is current).
     */
    public boolean isSuccess() {
        // For example, 204 and 304 count as success, while 301 and 404 do not.
        return (statusCode >= 200 && statusCode < 300) || statusCode == 304;
    }

    /**
     * Told on the main thread: onResponse for any answer of the server, onError when none came.
     */
    public interface HttpResponseListener {
        void onResponse(HttpResponse response);

        void onError(HttpResponse response, AcbError error);
    }
}
