/*
 * Runs a receiver's suspend handler with its own pending result, logs any exception under the
 * given tag, and finishes the pending result in every case.
 */
package app.receivers.work

import android.content.BroadcastReceiver
import android.util.Log

internal suspend fun BroadcastReceiver.PendingResult.runReceiverWork(
    tag: String,
    handle: suspend (BroadcastReceiver.PendingResult) -> Unit,
) {
    try {
        handle(this)
    } catch (failure: Exception) {
        Log.e(tag, "Receiver work failed", failure)
    } finally {
        finish()
    }
}
