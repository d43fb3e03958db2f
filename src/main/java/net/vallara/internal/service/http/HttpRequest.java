package net.vallara.internal.service.http;

/**
 * Request kinds of {@link HttpConnection}.
 */
public final class HttpRequest {

    /**
     * name() is sent as the request method, so each constant must be a valid HTTP method name.
     */
    public enum Method {
        GET,
        POST
    }
}
