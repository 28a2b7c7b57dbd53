// Small stand-in for the basic-http-client library (com.turbomanage.httpclient): only the members
// this app calls, over HttpURLConnection.
package com.turbomanage.httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Blocking HTTP client with a base URL, fixed headers and timeouts. */
public class BasicHttpClient {
    private final String baseUrl;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectionTimeout = 2000;
    private int readTimeout = 8000;

    public BasicHttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    public ParameterMap newParams() {
        return new ParameterMap();
    }

    /** POSTs the parameters form-encoded to baseUrl + path; null when no response came. */
    public HttpResponse post(String path, ParameterMap params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            byte[] content = (params == null ? "" : params.urlEncode()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(content);
            }
            int status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) body.write(buf, 0, n);
                in.close();
            }
            return new HttpResponse(status, body.toByteArray());
        } catch (IOException e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
