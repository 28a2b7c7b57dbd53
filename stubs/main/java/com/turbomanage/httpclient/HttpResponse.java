// Small stand-in for the basic-http-client library (com.turbomanage.httpclient): only the members
// this app calls, over HttpURLConnection.
package com.turbomanage.httpclient;

import java.nio.charset.StandardCharsets;

/** Status and body of one HTTP response. */
public class HttpResponse {
    private final int status;
    private final byte[] body;

    public HttpResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public String getBodyAsString() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
