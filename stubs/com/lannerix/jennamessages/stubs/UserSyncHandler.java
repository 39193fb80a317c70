// Part of the backend stand-in (LocalBackend): POST /users upserts the signed-in user that the app
// sends, keyed by its uid, and keeps every request it was sent. A request without a bearer token
// is refused with 401, one without a uid with 400.
package com.lannerix.jennamessages.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserSyncHandler implements HttpHandler {
    /** The bodies of the user syncs received, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The stored users by uid. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** The status the next request is answered with instead (set by a test), or 0. */
    public volatile int nextStatus;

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
            received.add(body);
            users.put(uid, user);
            return 200;
        } catch (JSONException e) {
            return 400;
        }
    }
}
