package com.lannerix.jennamessages.account

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's analytics: the screens log their events through [firebase]. */
class Analytics(context: Context) {
    val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
}
