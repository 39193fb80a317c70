/*
 * Runs the MMS callback work under an 8-second limit and finishes the broadcast's pending result
 * in the finally block, whether the work completes, times out or throws.
 */
package app.receivers.work

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import com.lannerix.jennamessages.receivers.MmsTransportCallbackReceiver
import kotlinx.coroutines.withTimeoutOrNull
import mms.staging.CallbackResult

suspend fun MmsTransportCallbackReceiver.runMmsDeadline(
    pendingResult: BroadcastReceiver.PendingResult,
    callbackResult: CallbackResult,
    context: Context,
    reconcileFullSync: suspend () -> Unit,
) {
    try {
        val deadline = withTimeoutOrNull(8_000L) {
            val w = runMmsCallbackWork(callbackResult, context)
            w
        }
        // withTimeoutOrNull yields null on timeout, and the work returns true when it is done, so
        // only a completed run skips the full sync.
        if (deadline == true) {
            return
        }

        // If the sync throws, the catch logs the error and finish still runs.
        reconcileFullSync()
        Log.w("MmsTransportCallback", "Receiver work reached its bounded deadline")
        return
    } catch (failure: Exception) {
        Log.e("MmsTransportCallback", "Receiver work failed", failure)
    } finally {
        pendingResult.finish()
    }
}
