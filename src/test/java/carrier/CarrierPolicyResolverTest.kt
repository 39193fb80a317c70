/*
 * Drives the carrier policy resolver against a Robolectric-shadowed carrier config for
 * subscription 2 and checks both the limits it resolves and the failures it reports. The config
 * helper builds a bundle holding every key the resolver reads, then applies the edit lambda last,
 * so a test can remove or overwrite one key. The resolve helper installs that bundle and asks for
 * subscription 2. An Available result carries the policy that the draft validator routes drafts
 * with.
 */
package carrier

import android.os.PersistableBundle
import android.telephony.CarrierConfigManager as C
import app.draft.Available
import app.draft.DraftValidator
import app.draft.MissingFieldFailure
import app.draft.OutgoingMessageDraft
import app.draft.SendAsMms
import app.draft.SendAsSms
import app.draft.Unavailable
import app.draft.UnsafeFieldValueFailure
import app.draft.WrongFieldTypeFailure
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarrierPolicyResolverTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun config(edit: PersistableBundle.() -> Unit = {}) = PersistableBundle().apply {
        putBoolean(C.KEY_MMS_GROUP_MMS_ENABLED_BOOL, true)
        putBoolean(C.KEY_MMS_SUPPORT_MMS_CONTENT_DISPOSITION_BOOL, true)
        putBoolean(C.KEY_MMS_NOTIFY_WAP_MMSC_ENABLED_BOOL, false)
        putInt(C.KEY_MMS_RECIPIENT_LIMIT_INT, 10)
        putInt(C.KEY_MMS_MAX_MESSAGE_SIZE_INT, 300_000)
        // -1 for the text size ends as a null maxTextBytes in the policy, as the first test
        // asserts.
        putInt(android.telephony.SmsManager.MMS_CONFIG_MESSAGE_TEXT_MAX_SIZE, -1)
        putInt(C.KEY_MMS_MAX_IMAGE_WIDTH_INT, 640)
        putInt(C.KEY_MMS_MAX_IMAGE_HEIGHT_INT, 480)
        putInt(C.KEY_MMS_SUBJECT_MAX_LENGTH_INT, 40)
        putInt(C.KEY_MMS_SMS_TO_MMS_TEXT_THRESHOLD_INT, 3)
        // -1 here likewise ends as a null smsTextConversionThreshold.
        putInt(C.KEY_MMS_SMS_TO_MMS_TEXT_LENGTH_THRESHOLD_INT, -1)
        edit()
    }

    private fun resolve(bundle: PersistableBundle) = CarrierPolicyResolver(app).run {
        // The bundle must be set before resolve(2) reads it, and under the same subscription id
        // that resolve is given.
        shadowOf(app.getSystemService(C::class.java)).setConfigForSubId(2, bundle)
        resolve(2)
    }

    @Test
    fun theCarrierConfigSetsTheLimitsADraftIsRoutedBy() {
        val policy = (resolve(config()) as Available).policy
        // Values follow the puts: 2 is the subscription, 10 and 300000 the recipient and size
        // limits, null comes from the -1 text size, 3 is the part threshold, and the last null
        // comes from the -1 text-length threshold.
        assertEquals(listOf(2, 10, 300_000, null, 3, null), with(policy) {
            listOf(subscriptionId, recipientLimit, maxMessageBytes, maxTextBytes, smsPartConversionThreshold, smsTextConversionThreshold)
        })
        // A 3-part text goes by MMS at this carrier's threshold; a 2-part one stays SMS.
        assert(DraftValidator.validate(OutgoingMessageDraft(listOf("5551"), text = "x", smsSegmentCount = 3), policy) is SendAsMms)
        // With the threshold at 3, a count of 3 switches to MMS, so the comparison includes the
        // threshold itself.
        assert(DraftValidator.validate(OutgoingMessageDraft(listOf("5551"), text = "x", smsSegmentCount = 2), policy) is SendAsSms)
    }

    @Test
    fun aMissingMistypedOrUnsafeFieldMakesThePolicyUnavailable() {
        // Each case changes one key from the valid defaults, so the single reported failure names
        // that key. The type failure gives the expected type name before the found one.
        assertEquals(Unavailable(MissingFieldFailure(C.KEY_MMS_RECIPIENT_LIMIT_INT)), resolve(config { remove(C.KEY_MMS_RECIPIENT_LIMIT_INT) }))
        assertEquals(Unavailable(WrongFieldTypeFailure(C.KEY_MMS_GROUP_MMS_ENABLED_BOOL, "Boolean", "Int")),
            resolve(config { putInt(C.KEY_MMS_GROUP_MMS_ENABLED_BOOL, 1) }))
        assertEquals(Unavailable(UnsafeFieldValueFailure(C.KEY_MMS_MAX_IMAGE_WIDTH_INT, "must be positive, was 0")),
            resolve(config { putInt(C.KEY_MMS_MAX_IMAGE_WIDTH_INT, 0) }))
        // -1 means "no conversion" only where the carrier config allows it.
        assertEquals(Unavailable(UnsafeFieldValueFailure(C.KEY_MMS_SMS_TO_MMS_TEXT_THRESHOLD_INT, "must be positive or -1, was -2")),
            resolve(config { putInt(C.KEY_MMS_SMS_TO_MMS_TEXT_THRESHOLD_INT, -2) }))
    }
}
