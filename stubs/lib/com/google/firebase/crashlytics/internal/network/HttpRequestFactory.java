// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// does not serve: the part of its settings call that app/svg/avatar/AvatarSvgRenderer merged in.
package com.google.firebase.crashlytics.internal.network;

import java.util.Map;

public class HttpRequestFactory {
    public HttpGetRequest buildHttpGetRequest(String url, Map<String, String> queryParams) {
        return new HttpGetRequest(url, queryParams);
    }
}
