/*
 * Keeps form fields in the order they were first put and renders them as a form-urlencoded body,
 * with each key and value UTF-8 encoded.
 */
package com.seltenix.frame.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields of a POST; toString is the body as it is sent.
 */
public class StringParams {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, String value) {
        // Putting a key again replaces its value but keeps its first position.
        params.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0)
                    body.append('&');
                // A null value is sent empty: put("a", null) then put("b", "x y") gives
                // "a=&b=x+y".
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
