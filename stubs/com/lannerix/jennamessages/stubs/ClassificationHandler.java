package com.lannerix.jennamessages.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the SMS classification server (the /classify route of LocalBackend). It needs a bearer
 * token and classifies the new message from its text (and its thread's earlier texts) by plain
 * rules: a code of digits with a code word is otp, bank words banking, and so on; else personal.
 */
public final class ClassificationHandler implements HttpHandler {
    private static final Pattern CODE = Pattern.compile("(?<![\\d.,$])\\d{4,8}(?!\\d|[.,]\\d)");
    private static final Pattern CODE_WORDS = Pattern.compile("\\b(code|otp|verification|verify|passcode|pin)\\b");
    private static final Pattern AMOUNT = Pattern.compile("(?:[$€£₹]|\\b(?:usd|eur|gbp|inr|rs\\.?)\\s?)\\s?(\\d[\\d,]*(?:\\.\\d{1,2})?)");
    private static final Pattern DATE = Pattern.compile("\\b(\\d{1,2}[/.-]\\d{1,2}(?:[/.-]\\d{2,4})?|today|tomorrow|monday|tuesday|wednesday|thursday|friday|saturday|sunday)\\b");
    private static final String[][] RULES = {
        // category, event, title, importance, words
        {"banking", "transaction", "Bank activity", "0.8", "\\b(bank|debited|credited|balance|account|transaction|withdrawal|deposit|card ending)\\b"},
        {"bills", "bill_due", "Bill due", "0.7", "\\b(bill|invoice|due|overdue|statement|pay by|payment due)\\b"},
        {"appointment", "appointment", "Appointment", "0.6", "\\b(appointment|booking|booked|reservation|scheduled|reminder|check-in)\\b"},
        {"shopping", "order_update", "Order update", "0.4", "\\b(order|shipped|delivered|delivery|package|parcel|cart|tracking)\\b"},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, new JSONObject());
            return;
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            reply(exchange, 401, new JSONObject());
            return;
        }
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(exchange, 200, classify(request));
        } catch (JSONException e) {
            reply(exchange, 400, new JSONObject());
        }
    }

    static JSONObject classify(JSONObject request) throws JSONException {
        String body = request.getString("new_body");
        String text = body.toLowerCase(Locale.ROOT);
        JSONArray recent = request.optJSONArray("recent_messages");
        String context = recent == null ? "" : recent.join(" ").toLowerCase(Locale.ROOT);
        JSONObject entities = new JSONObject();
        if (!request.isNull("entity")) {
            entities.put("sender", request.getString("entity"));
        }
        JSONObject out = new JSONObject();
        Matcher code = CODE.matcher(body);
        if (CODE_WORDS.matcher(text).find() && code.find()) {
            entities.put("code", code.group());
            return out.put("category", "otp").put("event", "code_received").put("surface", true)
                    .put("title", "Verification code").put("statement", "Your code is " + code.group() + ".")
                    .put("importance", 0.9).put("action_required", true).put("entities", entities);
        }
        Matcher amount = AMOUNT.matcher(text);
        if (amount.find()) {
            entities.put("amount", amount.group(1));
        }
        Matcher date = DATE.matcher(text);
        if (date.find()) {
            entities.put("date", date.group(1));
        }
        for (String[] rule : RULES) {
            if (Pattern.compile(rule[4]).matcher(text).find()) {
                return ruled(out, rule, body, entities, rule[0].equals("bills") || rule[0].equals("appointment"));
            }
        }
        // The thread's earlier texts decide only when the new one matches no rule itself.
        for (String[] rule : RULES) {
            if (Pattern.compile(rule[4]).matcher(context).find()) {
                return ruled(out, rule, body, entities, false);
            }
        }
        return out.put("category", "personal").put("surface", false).put("title", "")
                .put("statement", firstSentence(body)).put("importance", 0.2)
                .put("action_required", text.contains("?")).put("entities", entities);
    }

    private static JSONObject ruled(JSONObject out, String[] rule, String body, JSONObject entities,
            boolean actionRequired) throws JSONException {
        double importance = Double.parseDouble(rule[3]);
        return out.put("category", rule[0]).put("event", rule[1]).put("surface", importance >= 0.6)
                .put("title", rule[2]).put("statement", firstSentence(body)).put("importance", importance)
                .put("action_required", actionRequired).put("entities", entities);
    }

    private static String firstSentence(String body) {
        String trimmed = body.trim();
        int end = trimmed.indexOf(". ");
        return end < 0 ? trimmed : trimmed.substring(0, end + 1);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
