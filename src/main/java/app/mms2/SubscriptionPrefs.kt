package app.mms2

import android.content.Context
import android.content.SharedPreferences
import android.os.UserManager
import status.ExpectedStatus
import status.StatusMonitor

// What [delegate] holds depends on [kind]: 1 a UserManager, 2 a ContextService, 3 the context itself,
// 4 a StatusMonitor, anything else the "mms_incomplete_threads" preferences.
class SubscriptionPrefs(context: Context, kind: Int) {
    /**
     * Each accessor below casts this to the type for its kind. Calling one on an instance built
     * with another kind throws ClassCastException.
     */
    @JvmField
    val delegate: Any? = when (kind) {
        1 -> context.applicationContext.getSystemService(UserManager::class.java)
        2 -> ContextService(context)
        3 -> context
        4 -> StatusMonitor(context.applicationContext)
        else -> context.applicationContext.getSharedPreferences(
            "mms_incomplete_threads",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Only valid when kind was 4.
     */
    fun hasExpectedStatus(): Boolean =
        (delegate as StatusMonitor).status() == ExpectedStatus

    // Drops the id from the subscription's set; a subscription left with no ids is dropped as well.
    fun removeIncompleteThread(subscriptionId: Int, threadId: Long): StoreResult {
        // The lock lives in the companion, so it is shared by all instances. The read-modify-write
        // of both sets cannot interleave between instances in this process.
        synchronized(lock) {
            val prefs = delegate as SharedPreferences
            val key = "subscription_$subscriptionId"
            // The set from getStringSet must not be changed in place, so it is copied before the
            // id is removed.
            val threads = (prefs.getStringSet(key, emptySet()) ?: emptySet()).toMutableSet()
            threads.remove(threadId.toString())
            val subscriptions =
                (prefs.getStringSet("subscriptions", emptySet()) ?: emptySet()).toMutableSet()
            // The subscription stays listed while any thread id remains under its key.
            if (threads.isEmpty()) {
                subscriptions.remove(subscriptionId.toString())
            }
            // commit() writes synchronously, and a false result maps to STORAGE_FAILED.
            return if (prefs.edit()
                    .putStringSet("subscription_$subscriptionId", threads)
                    .putStringSet("subscriptions", subscriptions)
                    .commit()
            ) StoreResult.STORED else StoreResult.STORAGE_FAILED
        }
    }

    companion object {
        @JvmField
        val lock = Any()
    }
}
