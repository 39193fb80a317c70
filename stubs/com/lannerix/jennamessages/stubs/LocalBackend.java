// Stand-in for the app's backend server: a small HTTP server on 127.0.0.1 (a free port), started
// by TestJennaMessagesApplication for the start and the tests, which points the app's server
// setting at it. Each route is a handler class, registered with one route(...) line in the
// constructor.
package com.lannerix.jennamessages.stubs;

import android.content.Context;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class LocalBackend {
    /** The OAuth client that the Google ID tokens for this backend are issued to. */
    public static final String SERVER_CLIENT_ID = "local-backend.apps.example";
    private static LocalBackend running;

    public final HttpServer server;
    public final UserSyncHandler users = new UserSyncHandler();

    private LocalBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/users", users);
        route("/classify", new ClassificationHandler());
        server.start();
    }

    /** Starts the backend once per class loader. */
    public static synchronized LocalBackend start(Context context) {
        if (running == null) {
            try {
                running = new LocalBackend();
            } catch (IOException e) {
                throw new IllegalStateException("The local backend could not start", e);
            }
        }
        return running;
    }

    public static synchronized LocalBackend get() {
        return running;
    }

    public void route(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}
