// Stand-in for the Fenteno backend, used for local runs and tests: one request it received.
package io.fenteno.stub.backend;

import java.util.Map;

/**
 * One HTTP request received by {@link StubBackend}, as it arrived.
 *
 * @param method  the HTTP method, e.g. {@code GET}
 * @param path    the decoded URL path, e.g. {@code /app/abc/configuration}
 * @param query   the raw query string, or {@code null} when there was none
 * @param body    the request body as UTF-8 text ({@code ""} when there was none)
 * @param headers the first value of each request header, by name in any case
 */
public record RecordedRequest(String method, String path, String query, String body, Map<String, String> headers) {

    /** {@code "METHOD /path"}, handy for assertions. */
    @Override
    public String toString() {
        return method + " " + path;
    }
}
