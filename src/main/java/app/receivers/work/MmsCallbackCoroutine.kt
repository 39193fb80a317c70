/*
 * Stores a checked MMS transport callback in the shared-preferences callback store and, when it is
 * recorded or matches one already stored, schedules MMS recovery for the callback's operation. The
 * write runs inside runGuarded with the RECORD operation and CallbackFailureFactory, and the
 * result is one of four cases. A rejection or failure is only logged and schedules nothing.
 */
package app.receivers.work

import android.content.Context
import android.util.Log
import com.lannerix.jennamessages.receivers.MmsTransportCallbackReceiver
import mms.staging.CallbackFailureFactory
import mms.staging.CallbackOperation
import mms.staging.CallbackResult
import mms.staging.Failed
import mms.staging.MatchingDuplicate
import mms.staging.Recorded
import mms.staging.Rejected
import mms.staging.SharedPrefsCallbackStore
import mms.staging.ValidCallback

suspend fun MmsTransportCallbackReceiver.handleMmsCallback(
    callbackResult: CallbackResult,
    context: Context,
) {
    val store = SharedPrefsCallbackStore(context)
    // Callers must pass a ValidCallback; any other CallbackResult fails this cast.
    val cbResult = callbackResult as ValidCallback
    val callback = cbResult.callback
    val saveResult = SharedPrefsCallbackStore.runGuarded(
        CallbackOperation.RECORD,
        CallbackFailureFactory,
    ) {
        val recorded = store.recordSuccessful(callback)
        recorded
    }

    fun logRejected(rejected: Rejected) {
        val reason = rejected.reason
        Log.e("MmsTransportCallback", "Rejected MMS callback record: " + reason)
    }

    fun logFailed(failed: Failed) {
        Log.e("MmsTransportCallback", "Could not persist MMS callback: " + failed.error)
    }

    when (saveResult) {
        is Recorded, is MatchingDuplicate ->
            scheduleMmsRecovery(context, callback.identity.operation)
        is Rejected -> logRejected(saveResult)
        is Failed -> logFailed(saveResult)
    }
}
