package com.lannerix.jennamessages.stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands for the app's HTTP backend (the outside servers the app calls), which is not in the
 * tree: one local HTTP server on 127.0.0.1 at a free port, started once by the start and the
 * tests, with one handler per path.
 */
public final class LocalBackend {
    private static LocalBackend instance;

    private final HttpServer server;
    private final Set<String> paths = new HashSet<>();

    private LocalBackend() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.start();
    }

    public static synchronized LocalBackend get() {
        if (instance == null) {
            instance = new LocalBackend();
        }
        return instance;
    }

    /** The base address, e.g. http://127.0.0.1:41234. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves path with handler; a path already served keeps its first handler. */
    public synchronized LocalBackend handle(String path, HttpHandler handler) {
        if (paths.add(path)) {
            server.createContext(path, handler);
        }
        return this;
    }
}
