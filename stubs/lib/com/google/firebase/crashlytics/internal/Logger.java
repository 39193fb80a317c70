// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// does not serve: the part of its settings call that app/svg/avatar/AvatarSvgRenderer merged in.
package com.google.firebase.crashlytics.internal;

import android.util.Log;

/** Crashlytics' log, under the tag "FirebaseCrashlytics". */
public class Logger {
    private static final Logger DEFAULT = new Logger();

    public static Logger getLogger() {
        return DEFAULT;
    }

    public boolean canLog(int level) {
        return Log.isLoggable("FirebaseCrashlytics", level);
    }

    public void v(String text) {
        if (canLog(Log.VERBOSE)) Log.v("FirebaseCrashlytics", text);
    }

    public void w(String text, Throwable throwable) {
        if (canLog(Log.WARN)) Log.w("FirebaseCrashlytics", text, throwable);
    }
}
