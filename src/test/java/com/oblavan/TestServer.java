/*
 * Runs a JDK HttpServer on a free loopback port: the constructor fills the body and starts
 * serving, url builds addresses against the chosen port, and handle answers each request on a
 * pooled thread. The public fields are shared between the test thread and handler threads, so
 * tests can read rangeRequests or change delay and ignoreRanges while transfers run.
 */
package com.oblavan;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Local HTTP server on 127.0.0.1 serving DATA at any path except /missing (404). Query options:
 * ranges=1 (Accept-Ranges, Content-Length unless chunked=1, 206 for Range unless ignore=1), length=1 (Content-Length
 * alone; else the body is chunked), type=..., name=... (Content-Disposition filename), wait=ms (before answering).
 */
public class TestServer implements AutoCloseable {
    public final byte[] data;
    /**
     * Counts only requests answered with 206, incremented from handler threads.
     */
    public final AtomicInteger rangeRequests = new AtomicInteger();
    /** Milliseconds to wait after each 4 KiB of a body. */
    public volatile int delay;
    /** While set, Range requests get the whole body, as with ignore=1. */
    public volatile boolean ignoreRanges;
    private final HttpServer server;

    public TestServer(int size) {
        data = new byte[size];
        // Each byte is computed from its index, so the same size always yields the same body.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 31 + i / 251);
        try {
            // Port 0 lets the system choose a free port, which url reads back from the bound
            // address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        // A cached pool gives each exchange its own thread, so one waiting or slowed answer does
        // not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String pathAndQuery) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Try-with-resources closes the exchange on every path, the early 404 return included.
        try (exchange) {
            if (exchange.getRequestURI().getPath().equals("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            // A pair without '=' is stored with an empty value, so ranges, length, chunked and
            // ignore work as bare flags.
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            if (query.containsKey("wait")) Thread.sleep(Integer.parseInt(query.get("wait")));
            if (query.containsKey("type")) exchange.getResponseHeaders().set("Content-Type", query.get("type"));
            if (query.containsKey("name"))
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + query.get("name") + "\"");
            // Inclusive bounds; without a Range that is honoured, the whole body is sent.
            int from = 0, to = data.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranges = query.containsKey("ranges");
            if (ranges) exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (ranges && range != null && !query.containsKey("ignore") && !ignoreRanges) {
                rangeRequests.incrementAndGet();
                // Only the form bytes=from-to with both numbers present is handled.
                String[] bounds = range.substring("bytes=".length()).split("-");
                from = Integer.parseInt(bounds[0]);
                // The end is clamped to the last byte: for 1000 bytes, bytes=900-1999 gives to=999
                // and a 206 of 100 bytes.
                to = Math.min(to, Integer.parseInt(bounds[1]));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                exchange.sendResponseHeaders(206, to - from + 1);
            } else {
                // A length of 0 makes HttpServer use chunked encoding, so Content-Length appears
                // with ranges=1 unless chunked=1, or with length=1.
                exchange.sendResponseHeaders(200, ranges && !query.containsKey("chunked") || query.containsKey("length") ? data.length : 0);
            }
            OutputStream out = exchange.getResponseBody();
            // Slices of 4 KiB let delay space out a body: from=0, to=9999 writes 4096, 4096, then
            // 1808 bytes.
            for (int i = from; i <= to; i += 4096) {
                out.write(data, i, Math.min(4096, to + 1 - i));
                if (delay > 0) Thread.sleep(delay);
            }
        } catch (IOException | InterruptedException ignored) {
            // The client hung up: the engine reads only the headers of its first request.
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
