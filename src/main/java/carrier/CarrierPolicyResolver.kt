/*
 * Turns one subscription's carrier config bundle into an OutgoingMmsCarrierPolicy. resolve fetches
 * the bundle, then reads each field through value, which checks that the key is present and of the
 * right runtime type, and through bool, positive or limitOrNone, which add the range checks. A
 * field check that fails throws the private PolicyFieldException, and resolve catches it at once
 * and returns Unavailable. Because Kotlin evaluates constructor arguments left to right, the
 * reason reported is that of the first bad field in argument order.
 */
package carrier

import android.content.Context
import android.os.PersistableBundle
import android.telephony.CarrierConfigManager
import android.telephony.SmsManager
import app.draft.Available
import app.draft.CarrierPolicyError
import app.draft.MissingFieldFailure
import app.draft.OutgoingMmsCarrierPolicy
import app.draft.PlatformFailure
import app.draft.PolicyLookup
import app.draft.Unavailable
import app.draft.UnsafeFieldValueFailure
import app.draft.WrongFieldTypeFailure

/**
 * Reads a subscription's MMS limits from the platform's carrier config. A key the config lacks, a
 * value of another type or one no limit can have makes the policy unavailable with that reason.
 */
internal class CarrierPolicyResolver(context: Context) {
    private val appContext = context.applicationContext

    fun resolve(subscriptionId: Int): PolicyLookup {
        val config = try {
            appContext.getSystemService(CarrierConfigManager::class.java)?.getConfigForSubId(subscriptionId)
        } catch (e: RuntimeException) {
            // A platform call that throws and a null result (no service, or no config for the id)
            // both become PlatformFailure under the same operation name; only the cause differs.
            return Unavailable(PlatformFailure("getConfigForSubId", e))
        } ?: return Unavailable(PlatformFailure("getConfigForSubId", IllegalStateException("No carrier config for the subscription")))
        return try {
            Available(
                OutgoingMmsCarrierPolicy(
                    subscriptionId,
                    config.bool(CarrierConfigManager.KEY_MMS_GROUP_MMS_ENABLED_BOOL),
                    config.positive(CarrierConfigManager.KEY_MMS_RECIPIENT_LIMIT_INT),
                    config.positive(CarrierConfigManager.KEY_MMS_MAX_MESSAGE_SIZE_INT),
                    config.limitOrNone(SmsManager.MMS_CONFIG_MESSAGE_TEXT_MAX_SIZE),
                    config.positive(CarrierConfigManager.KEY_MMS_MAX_IMAGE_WIDTH_INT),
                    config.positive(CarrierConfigManager.KEY_MMS_MAX_IMAGE_HEIGHT_INT),
                    config.positive(CarrierConfigManager.KEY_MMS_SUBJECT_MAX_LENGTH_INT),
                    config.bool(CarrierConfigManager.KEY_MMS_SUPPORT_MMS_CONTENT_DISPOSITION_BOOL),
                    config.bool(CarrierConfigManager.KEY_MMS_NOTIFY_WAP_MMSC_ENABLED_BOOL),
                    config.limitOrNone(CarrierConfigManager.KEY_MMS_SMS_TO_MMS_TEXT_THRESHOLD_INT),
                    config.limitOrNone(CarrierConfigManager.KEY_MMS_SMS_TO_MMS_TEXT_LENGTH_THRESHOLD_INT),
                ),
            )
        } catch (e: PolicyFieldException) {
            Unavailable(e.reason)
        }
    }

    private class PolicyFieldException(val reason: CarrierPolicyError) : Exception()

    private fun PersistableBundle.value(key: String, expected: String): Any {
        /**
         * Presence is checked before the value is read, so an absent key gives
         * MissingFieldFailure, while a key that is present but mapped to null gives
         * WrongFieldTypeFailure with the actual type "null".
         */
        if (!containsKey(key)) throw PolicyFieldException(MissingFieldFailure(key))
        @Suppress("DEPRECATION")
        val value = get(key)
        /**
         * The type is compared by simple class name, so a Long stored under an Int key gives
         * "Long" and fails the equality check below.
         */
        val actual = when (value) {
            is Boolean -> "Boolean"
            is Int -> "Int"
            null -> "null"
            else -> value.javaClass.simpleName
        }
        if (actual != expected) throw PolicyFieldException(WrongFieldTypeFailure(key, expected, actual))
        /**
         * The !! cannot throw: a null value was named "null" above, and that name matches neither
         * of the names this class passes as expected.
         */
        return value!!
    }

    private fun PersistableBundle.bool(key: String): Boolean = value(key, "Boolean") as Boolean

    private fun PersistableBundle.positive(key: String): Int {
        val limit = value(key, "Int") as Int
        // Zero fails as well, and so does -1, which a positive field does not accept as "no
        // limit".
        if (limit <= 0) throw PolicyFieldException(UnsafeFieldValueFailure(key, "must be positive, was $limit"))
        return limit
    }

    /** The carrier config writes -1 for "no limit" and for a conversion it never makes. The text size
     * limit has no CarrierConfigManager constant; it is the same config key SmsManager names. */
    private fun PersistableBundle.limitOrNone(key: String): Int? {
        val limit = value(key, "Int") as Int
        // For example, -1 gives null (no limit), 0 or -5 throws UnsafeFieldValueFailure, and 300
        // is returned as it is.
        if (limit == -1) return null
        if (limit <= 0) throw PolicyFieldException(UnsafeFieldValueFailure(key, "must be positive or -1, was $limit"))
        return limit
    }
}
