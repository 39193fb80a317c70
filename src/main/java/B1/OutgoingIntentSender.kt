package B1

import android.content.Context

/** Sends the outgoing messages' intents from the application [context]; [kind] picks the sender. */
class OutgoingIntentSender(context: Context, val kind: Int) {
    val context: Context = context.applicationContext
}
