package mms.staging

import android.content.Intent
import android.os.Bundle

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
                            readExtra("subscription", extras),
                            readExtra("android.telephony.extra.SUBSCRIPTION_INDEX", extras),
                        ),
                        WapPushCodec.toBoundedField(MmsHeaderKey.TRANSACTION_ID, readExtra("transactionId", extras)),
                        WapPushCodec.toBoundedField(MmsHeaderKey.PDU_TYPE, readExtra("pduType", extras)),
                    )
                else -> throw NoWhenBranchMatchedException()
            }
        } catch (e: RuntimeException) {
            WapPushRead.Failed(e)
        }

    /** An extra that is absent is MissingField; a present one keeps its value, even null. */
    private fun readExtra(key: String, extras: Bundle?): IntentExtra =
        if (extras == null || !extras.containsKey(key)) MissingField else DeliveryIssueCorruptionNotice(extras.get(key))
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
