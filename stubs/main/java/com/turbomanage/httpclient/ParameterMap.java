// Small stand-in for the basic-http-client library (com.turbomanage.httpclient): only the members
// this app calls, over HttpURLConnection.
package com.turbomanage.httpclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters, sent URL-encoded. */
public class ParameterMap extends LinkedHashMap<String, String> {
    public ParameterMap add(String name, String value) {
        put(name, value);
        return this;
    }

    public String urlEncode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
                if (e.getValue() != null) sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
