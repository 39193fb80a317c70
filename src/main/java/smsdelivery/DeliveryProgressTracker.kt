package smsdelivery

import android.content.Context
import app.sms.FailedStatus
import app.sms.SmsCallbackIdentity
import app.sms.StatusResult

/** The report says the part arrived. */
object DeliveredStatus : StatusResult

/** An interim report (the network is still trying): nothing changes. */
object Ignored : StatusResult

enum class PduFormat { THREE_GPP, THREE_GPP2 }

/** What recording one part's delivery report did. */
sealed interface DeliveryProgressResult

data class DeliveryProgressRecorded(val update: DeliveryUpdate) : DeliveryProgressResult

data class DeliveryProgressCorrupt(val reason: String) : DeliveryProgressResult

data class DeliveryProgressPersistFailed(val error: String) : DeliveryProgressResult

/** The message's delivery after the report. */
sealed interface DeliveryUpdate

object AllPartsDelivered : DeliveryUpdate

data class PartDeliveryFailed(val partIndex: Int, val providerStatus: Int) : DeliveryUpdate

data class PartsPending(val deliveredParts: Int, val totalParts: Int) : DeliveryUpdate

object AlreadyDelivered : DeliveryUpdate

object AlreadyFailed : DeliveryUpdate

object InvalidMultipartCallback : DeliveryUpdate

/**
 * Delivery reports of a message's parts, kept per message id: "delivered|N", "failed|N" or
 * "pending|N|i,j" (the parts already delivered). The message is delivered once every part is; one
 * failed part fails it. Reads and writes of all trackers run under one lock and commit at once.
 */
class DeliveryProgressTracker(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun record(identity: SmsCallbackIdentity, outcome: StatusResult): DeliveryProgressResult = synchronized(lock) {
        val key = "delivered_${identity.messageId}"
        val stored = preferences.getString(key, null)
        val fields = stored?.split('|')
        val total = fields?.getOrNull(1)?.toIntOrNull()
        val delivered = when {
            fields == null -> emptySet()
            fields[0] == "pending" && fields.size == 3 && total != null ->
                if (fields[2].isEmpty()) emptySet() else fields[2].split(',').map { it.toIntOrNull() ?: -1 }.toSet()
            (fields[0] == "delivered" || fields[0] == "failed") && fields.size == 2 && total != null -> emptySet()
            else -> return DeliveryProgressCorrupt(key)
        }
        if (delivered.any { it !in 0 until (total ?: 0) }) return DeliveryProgressCorrupt(key)
        if ((total != null && total != identity.totalParts) || identity.partIndex !in 0 until identity.totalParts) {
            return DeliveryProgressRecorded(InvalidMultipartCallback)
        }
        when (fields?.get(0)) {
            "delivered" -> return DeliveryProgressRecorded(AlreadyDelivered)
            "failed" -> return DeliveryProgressRecorded(AlreadyFailed)
        }
        val totalParts = identity.totalParts
        val (value, update) = when (outcome) {
            is FailedStatus -> "failed|$totalParts" to PartDeliveryFailed(identity.partIndex, outcome.providerStatus)
            else -> {
                val now = delivered + identity.partIndex
                if (now.size == totalParts) {
                    "delivered|$totalParts" to AllPartsDelivered
                } else {
                    "pending|$totalParts|${now.sorted().joinToString(",")}" to PartsPending(now.size, totalParts)
                }
            }
        }
        if (!preferences.edit().putString(key, value).commit()) return DeliveryProgressPersistFailed(key)
        DeliveryProgressRecorded(update)
    }

    private companion object {
        const val PREFS_NAME = "sms_delivery_progress"
        val lock = Any()
    }
}
