/*
 * Sends a respond-via-message reply through the outbox and stops the hosting service afterwards.
 * invoke builds a store and a handler from the service's application context, sends the request,
 * and branches on the outcome. Accepted needs no further action, and every other outcome is
 * logged; a dispatch failure also runs an address lookup on a second handler.
 */
package app.sms

import android.util.Log
import app.messaging2.MessageHandler
import com.lannerix.jennamessages.messaging.RespondViaMessageService

class RespondViaMessageAction(
    private val service: RespondViaMessageService,
    private val request: SendSmsRequest,
    private val startId: Int
) {
    suspend fun invoke() {
        try {
            val statusColumns = SmsMessageStore.messageColumns
            val store = SmsMessageStore(service.applicationContext)
            val handler = MessageHandler(service.applicationContext, store)
            when (val result = handler.sendViaOutbox(request)) {
                is Accepted -> Unit
                is DispatchFailed -> {
                    Log.e("RespondViaMessage", "Respond-via-message dispatch failed: ${result.reason}")

                    val mh = MessageHandler(service, 17)
                    mh.lookupAddress(result.message.address, result.message.threadId)
                }
                is PersistenceFailed -> {
                    Log.e("RespondViaMessage", "Respond-via-message persistence failed: ${result.reason}")
                }
                is Rejected -> {
                    Log.e("RespondViaMessage", "Respond-via-message rejected: ${result.reason}")
                }
            }
        } finally {
            // Runs in finally so the service is stopped even when sending throws; stopSelfResult
            // stops the service only if startId is its most recent start.
            service.stopSelfResult(startId)
        }
    }
}
