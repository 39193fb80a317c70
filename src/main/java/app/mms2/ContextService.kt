package app.mms2

import android.content.Context

/** SubscriptionPrefs' kind 2: the application context it serves from. */
class ContextService(context: Context) {
    val context: Context = context.applicationContext
}
