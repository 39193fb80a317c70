// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// does not serve: the part of its settings call that app/svg/avatar/AvatarSvgRenderer merged in.
package com.google.firebase.crashlytics.internal.network;

import java.util.HashMap;
import java.util.Map;

/** A GET request being built: its URL, query parameters and headers. */
public class HttpGetRequest {
    private final String url;
    private final Map<String, String> queryParams;
    private final Map<String, String> headers = new HashMap<>();

    public HttpGetRequest(String url, Map<String, String> queryParams) {
        this.url = url;
        this.queryParams = queryParams;
    }

    public HttpGetRequest header(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
