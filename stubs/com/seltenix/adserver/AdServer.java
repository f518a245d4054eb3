/*
 * Stand-in for the ad server, which is not reachable here: a small HTTP server on 127.0.0.1 that
 * serves the one ad it was given, as AdpushLoader asks for it, and keeps every request as
 * "METHOD path body":
 *   POST /adpush/replace (a channel)        the base URL of the ad API, <root>/adpush
 *   POST /adpush/applied                    JSON with the ad's pageid, loadurl and linkurl
 *   GET  /adpush/page/<pageid>/img/001.jpg  the ad's image, the placeholder file IMAGE
 *   POST /adpush/respone                    records the report
 * Anything else answers 404.
 */
package com.seltenix.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
    public static final File IMAGE = new File("stubs/com/seltenix/adserver/001.jpg");
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final String pageid;
    private final String linkurl;

    public AdServer(String pageid, String linkurl) throws IOException {
        this.pageid = pageid;
        this.linkurl = linkurl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** How many requests so far begin with start, such as "POST /adpush/respone". */
    public int count(String start) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.startsWith(start)).count();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = null;
        if (method.equals("POST") && path.equals("/adpush/replace")) {
            answer = url("/adpush").getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("POST") && path.equals("/adpush/applied")) {
            answer = String.format("{\"pageid\":\"%s\",\"loadurl\":\"%s\",\"linkurl\":\"%s\"}", pageid,
                    url("/adpush/page/" + pageid + "/index.html"), linkurl).getBytes(StandardCharsets.UTF_8);
        } else if (method.equals("GET") && path.equals("/adpush/page/" + pageid + "/img/001.jpg")) {
            answer = Files.readAllBytes(IMAGE.toPath());
        } else if (method.equals("POST") && path.equals("/adpush/respone")) {
            answer = "ok".getBytes(StandardCharsets.UTF_8);
        }
        requests.add(method + " " + path + " " + body);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }
}
