// Stand-in for the app's backend server: a small HTTP server on 127.0.0.1 (a free port), started
// by TestJennaMessagesApplication for the start and the tests. It points the app's backend settings
// (prefs "backend": "base_url", and "server_client_id" for the Google sign-in) at itself. Each
// route is a handler class, registered with one route(...) line in the constructor.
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
        server.start();
    }

    /** Starts the backend once per class loader and points the app's setting at it. */
    public static synchronized LocalBackend start(Context context) {
        if (running == null) {
            try {
                running = new LocalBackend();
            } catch (IOException e) {
                throw new IllegalStateException("The local backend could not start", e);
            }
        }
        context.getSharedPreferences("backend", Context.MODE_PRIVATE).edit()
                .putString("base_url", running.baseUrl())
                .putString("server_client_id", SERVER_CLIENT_ID).commit();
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
