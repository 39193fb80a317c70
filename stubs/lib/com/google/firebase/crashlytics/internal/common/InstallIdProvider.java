// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which the registry
// does not serve: the part of its settings call that app/svg/avatar/AvatarSvgRenderer merged in.
package com.google.firebase.crashlytics.internal.common;

public interface InstallIdProvider {
    InstallIds getInstallIds();

    /** The ids this install is known by. */
    final class InstallIds {
        private final String crashlyticsInstallId;

        public InstallIds(String crashlyticsInstallId) {
            this.crashlyticsInstallId = crashlyticsInstallId;
        }

        public String getCrashlyticsInstallId() {
            return crashlyticsInstallId;
        }
    }
}
