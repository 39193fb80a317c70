// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// does not serve: the part of its settings call that app/svg/avatar/AvatarSvgRenderer merged in.
package com.google.firebase.crashlytics.internal.network;

/** A finished HTTP call: its status code and body. */
public class HttpResponse {
    private final int code;
    private final String body;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int code() {
        return code;
    }

    public String body() {
        return body;
    }
}
