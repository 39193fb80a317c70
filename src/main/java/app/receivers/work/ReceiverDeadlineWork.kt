/*
 * Wraps handleMmsCallback so that it returns true on completion, which runMmsDeadline uses to tell
 * a finished run from a timeout.
 */
package app.receivers.work

import android.content.Context
import com.lannerix.jennamessages.receivers.MmsTransportCallbackReceiver
import mms.staging.CallbackResult

internal suspend fun MmsTransportCallbackReceiver.runMmsCallbackWork(
    callbackResult: CallbackResult,
    context: Context,
): Boolean {
    handleMmsCallback(callbackResult, context)
    return true
}
