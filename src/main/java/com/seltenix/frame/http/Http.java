/*
 * Runs POSTs and file downloads on a fixed pool of daemon threads and posts each result to its
 * callback through a Handler on the main looper. Both kinds use open for 15-second connect and
 * read timeouts and read, which turns a non-2xx status into a StatusException and copies the body
 * into a stream. errorNo gives onFailure the status of a StatusException, or 0 for any other I/O
 * error.
 */
package com.seltenix.frame.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP off the main thread, on as many threads as the config says; callbacks are heard on the main
 * thread.
 */
public class Http {
    private static final int TIMEOUT = 15000;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Http(HttpConfig config) {
        // Daemon threads don't keep the process alive; a configured count below 1 makes
        // newFixedThreadPool throw IllegalArgumentException.
        executor = Executors.newFixedThreadPool(config.getDownThreadCount(), r -> {
            Thread thread = new Thread(r, "Http");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void post(String url, StringCallBack callBack) {
        // Sends a POST with no form fields, so the body is empty.
        post(url, new StringParams(), callBack);
    }

    public void post(final String url, final StringParams params, final StringCallBack callBack) {
        executor.execute(() -> {
            try {
                HttpURLConnection connection = open(url);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    // The form-encoded body is written and its stream closed before read asks for
                    // the response.
                    out.write(params.toString().getBytes("UTF-8"));
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                read(connection, body);
                String result = body.toString("UTF-8");
                // The body is read on a worker thread, but the callback is posted so it runs on
                // the main thread.
                mainHandler.post(() -> callBack.onSuccess(result));
            } catch (IOException e) {
                mainHandler.post(() -> callBack.onFailure(e, errorNo(e), e.toString()));
            }
        });
    }

    public void urlDownload(final String url, final String path, final FileCallBack callBack) {
        executor.execute(() -> {
            File file = new File(path);
            try {
                HttpURLConnection connection = open(url);
                // The target directory is created before the output file is opened.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    read(connection, out);
                }
                mainHandler.post(() -> callBack.onSuccess(file));
            } catch (IOException e) {
                // The file exists, possibly empty, before the status is checked, so it is deleted
                // on any I/O failure to leave nothing behind.
                file.delete();
                mainHandler.post(() -> callBack.onFailure(e, errorNo(e), e.toString()));
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    private static void read(HttpURLConnection connection, OutputStream out) throws IOException {
        try {
            // getResponseCode sends the request and waits; a 404, for example, becomes a
            // StatusException with the message "HTTP 404" followed by the server's reason.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300)
                throw new StatusException(status, connection.getResponseMessage());
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
        } finally {
            // The connection is released whether the copy succeeds or fails.
            connection.disconnect();
        }
    }

    /** The HTTP status of a failed request, 0 for an I/O error. */
    private static int errorNo(IOException e) {
        return e instanceof StatusException ? ((StatusException) e).status : 0;
    }

    private static class StatusException extends IOException {
        final int status;

        StatusException(int status, String message) {
            super("HTTP " + status + " " + message);
            this.status = status;
        }
    }
}
