/*
 * Receives incoming MMS WAP push broadcasts. It reads the push from the intent, then calls goAsync
 * to keep the broadcast open while DispositionState.receivePush stores the push on an IO
 * coroutine. The final result code is then set from the outcome of that call.
 */
package com.lannerix.jennamessages.receivers

import app.mms.AppComponents
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log
import app.mms.DispositionState
import app.mms.PushOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import mms.staging.MmsWapPushReader

class IncomingMmsReceiver : BroadcastReceiver() {
    /**
     * Bound once per receiver instance to a new MmsWapPushReader.
     */
    internal val readPushFunction = MmsWapPushReader()::read

    val receiveCapabilityFunction = AppComponents::receiveCapability

    override fun onReceive(context: Context, intent: Intent) {
        // If receiveCapability throws, the broadcast keeps result code 2; a push that is read but
        // not stored leaves 4; only a stored push (new or repeated) is handled.
        resultCode = 2
        receiveCapabilityFunction(context)
        resultCode = 4
        // The push is read synchronously before goAsync, so a failure here throws out of onReceive
        // with the code still at 4.
        val push = readPushFunction(intent)
        val pendingResult = goAsync()
        // A new scope is created for each broadcast, and the finish() in the finally block
        // releases the pending result on every path.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // The receive time is taken on the IO thread, when the push is stored.
                when (val outcome = DispositionState.receivePush(context.applicationContext, push, System.currentTimeMillis())) {
                    is PushOutcome.Accepted, is PushOutcome.Duplicate ->
                        pendingResult.resultCode = Telephony.Sms.Intents.RESULT_SMS_HANDLED
                    else -> Log.w("IncomingMmsReceiver", "Incoming MMS push not taken: $outcome")
                }
            } catch (e: Exception) {
                // A thrown store error sets 2 instead of leaving the 4 set before goAsync.
                pendingResult.resultCode = 2
                Log.e("IncomingMmsReceiver", "Incoming MMS push could not be stored", e)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
