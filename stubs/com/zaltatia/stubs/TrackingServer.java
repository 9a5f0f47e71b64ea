package com.zaltatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tracking server's TrackClickInstall/*.php endpoints, for tests: a JDK
 * HttpServer on 127.0.0.1 at a free port. It keeps each request's path and raw query, and answers
 * "OK" when sig is the MD5 (lower-case hex) of partnerid + appname + uniqueid + the last six
 * characters of actiontime + actiontype, URL-decoded as a PHP server reads them, else "INVALID_SIG".
 */
public class TrackingServer {
    public static class Request {
        public final String path;
        public final String query;

        Request(String path, String query) {
            this.path = path;
            this.query = query;
        }

        /** The raw value of the first field with this name, or null. */
        public String field(String name) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq >= 0 && pair.substring(0, eq).equals(name))
                    return pair.substring(eq + 1);
            }
            return null;
        }
    }

    private final HttpServer server;
    private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

    public TrackingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of one endpoint, ending in '?' as the SDK's URLs do. */
    public String url(String php) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/TrackClickInstall/" + php + "?";
    }

    /** The next request, or null when none arrives within the time given. */
    public Request take(long millis) throws InterruptedException {
        return requests.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery());
        String actionTime = String.valueOf(request.field("actiontime"));
        String sigKey = request.field("partnerid") + request.field("appname") + request.field("uniqueid")
                + actionTime.substring(Math.max(0, actionTime.length() - 6)) + request.field("actiontype");
        byte[] answer = (md5(URLDecoder.decode(sigKey, "UTF-8")).equals(request.field("sig")) ? "OK" : "INVALID_SIG")
                .getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
        requests.add(request);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
