package mms.staging

import android.content.Intent

/**
 * Reads a WAP push delivered to the default SMS app: the PDU (checked by WapPushCodec.validatePush)
 * with the push's subscription, transaction id and PDU type extras. A RuntimeException thrown while
 * reading becomes Failed instead of reaching the receiver.
 */
internal class MmsWapPushReader {
    fun read(intent: Intent): WapPushRead =
        try {
            val extras = intent.extras
            when (val decision = WapPushCodec.validatePush(extras?.get("data"), intent.action, intent.type)) {
                is RejectedDecision -> WapPushRead.Rejected(decision.reason)
                is ValidPayload ->
                    WapPushRead.Read(
                        decision.payload,
                        WapPushCodec.combineSubscriptions(
                            IntentExtras.readExtra("subscription", extras),
                            IntentExtras.readExtra("android.telephony.extra.SUBSCRIPTION_INDEX", extras),
                        ),
                        WapPushCodec.toBoundedField(MmsHeaderKey.TRANSACTION_ID, IntentExtras.readExtra("transactionId", extras)),
                        WapPushCodec.toBoundedField(MmsHeaderKey.PDU_TYPE, IntentExtras.readExtra("pduType", extras)),
                    )
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: RuntimeException) {
            WapPushRead.Failed(e)
        }
}

/** What MmsWapPushReader made of a push. */
internal sealed interface WapPushRead {
    class Read(
        val pdu: ByteArray,
        val subscription: SubscriptionResult,
        val transactionId: ParseOutcome,
        val pduType: ParseOutcome,
    ) : WapPushRead

    data class Rejected(val reason: MmsHeader) : WapPushRead

    data class Failed(val cause: RuntimeException) : WapPushRead
}
