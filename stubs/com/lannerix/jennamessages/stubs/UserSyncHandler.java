// Part of the backend stand-in (LocalBackend; registered by TestJennaMessagesApplication): POST
// /users upserts the signed-in user that the app sends, keyed by its uid. A request without a
// bearer token is refused with 401, one without a uid with 400.
package com.lannerix.jennamessages.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserSyncHandler implements HttpHandler {
    /** The OAuth client that the Google ID tokens for this backend are issued to. */
    public static final String SERVER_CLIENT_ID = "local-backend.apps.example";
    private static UserSyncHandler instance;

    /** The stored users by uid. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The status the next request is answered with instead (set by a test), or 0. */
    public volatile int nextStatus;

    public static synchronized UserSyncHandler get() {
        if (instance == null) {
            instance = new UserSyncHandler();
        }
        return instance;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (nextStatus != 0) {
            status = nextStatus;
            nextStatus = 0;
        } else {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            status = authorization == null || !authorization.startsWith("Bearer ") ? 401 : store(body);
        }
        byte[] answer = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private int store(String body) {
        try {
            JSONObject user = new JSONObject(body);
            String uid = user.optString("uid", "");
            if (uid.isEmpty()) {
                return 400;
            }
            users.put(uid, user);
            return 200;
        } catch (JSONException e) {
            return 400;
        }
    }
}
