// Stand-in for android-query's AjaxCallback (see AQuery): sends the JSON body with the given
// headers on a background thread and hands the parsed answer to callback() on the main thread.
package com.androidquery.callback;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxCallback<T> {
    private final Map<String, String> headers = new LinkedHashMap<>();

    public AjaxCallback<T> header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public void callback(String url, T object, AjaxStatus status) {
    }

    public void async(final String method, final String url, final JSONObject params, final Class<T> type) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            T object = null;
            AjaxStatus status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(params.toString().getBytes(StandardCharsets.UTF_8));
                }
                int code = connection.getResponseCode();
                // Error bodies are parsed into the result here, whereas android-query leaves the
                // result null for non-2xx codes and puts the error text in the status.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                String body = in == null ? "" : read(in);
                object = parse(body, type);
                status = new AjaxStatus(code, connection.getResponseMessage());
            } catch (Exception e) {
                status = new AjaxStatus(AjaxStatus.NETWORK_ERROR, e.toString());
            }
            final T result = object;
            final AjaxStatus done = status;
            main.post(() -> callback(url, result, done));
        }).start();
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String body, Class<T> type) {
        try {
            // Any type but JSONObject receives the raw body String here, whereas android-query
            // converts the body to each type it supports.
            return type == JSONObject.class ? (T) new JSONObject(body) : (T) body;
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
