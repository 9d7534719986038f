package com.ixdelio.ytdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: an HTTP server on 127.0.0.1 (files served with Range support, set statuses, own
 * handlers), the routing of a fixed https host to it, and a wait that idles the main looper.
 */
public final class Loopback implements AutoCloseable {

    public final HttpServer server;
    public final String base;
    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private Loopback(HttpServer server) {
        this.server = server;
        this.base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static Loopback start() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        return new Loopback(s);
    }

    public String url(String path) { return base + path; }

    public Loopback handle(String path, HttpHandler h) {
        server.createContext(path, ex -> {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            try { h.handle(ex); } finally { ex.close(); }
        });
        return this;
    }

    /** Serves body at path, answering a Range request with 206 and the asked bytes. */
    public Loopback file(String path, byte[] body, String type) {
        return handle(path, ex -> send(ex, body, type));
    }

    public Loopback status(String path, int code) {
        return handle(path, ex -> { ex.sendResponseHeaders(code, -1); });
    }

    public static void send(HttpExchange ex, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1, code = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split("-", -1);
            from = Integer.parseInt(p[0]);
            if (!p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        int len = Math.max(0, to - from + 1);
        ex.sendResponseHeaders(code, "HEAD".equals(ex.getRequestMethod()) ? -1 : (len == 0 ? -1 : len));
        if (!"HEAD".equals(ex.getRequestMethod()) && len > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body, from, len); }
        }
    }

    /**
     * Sends https://host/... to this server as http. The routes live in system properties, so
     * the one factory a JVM may have serves every test sandbox; an unrouted https host fails.
     */
    public Loopback routeHttps(String host) {
        System.setProperty("loopback.https." + host, base);
        synchronized (System.class) {
            if (System.getProperty("loopback.factory") == null) {
                URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL u) throws IOException {
                        String to = System.getProperty("loopback.https." + u.getHost());
                        if (to == null) throw new IOException("no network for " + u.getHost());
                        return new URL(to + u.getFile()).openConnection();
                    }
                });
                System.setProperty("loopback.factory", "set");
            }
        }
        return this;
    }

    /** Idles the main looper until done() holds or timeoutMs passes; returns done(). */
    public static boolean await(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    @Override public void close() {
        server.stop(0);
        for (String k : System.getProperties().stringPropertyNames()) {
            if (k.startsWith("loopback.https.") && base.equals(System.getProperty(k))) System.clearProperty(k);
        }
    }
}
