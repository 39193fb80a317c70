/*
 * Checks how DraftValidator.validate sorts a draft into a route: SMS for plain text to one
 * recipient, MMS tagged with the requirements that forced it, or a RejectedList of failures. The
 * shared policy sets a recipient limit of 3, a message size limit of 1,000 and image bounds of 640
 * by 480, as the expected failures show. Each test builds drafts and routes them through the same
 * validator, so changing a default in policy changes every case.
 */
package app.draft

import org.junit.Assert.assertEquals
import org.junit.Test

class DraftRoutingTest {
    /**
     * Only group messaging and the part threshold vary between tests. A null threshold means a
     * long text alone never forces MMS here.
     */
    private fun policy(group: Boolean = true, partThreshold: Int? = null) =
        OutgoingMmsCarrierPolicy(1, group, 3, 1_000, 500, 640, 480, 40, true, false, partThreshold, null)

    /**
     * Height is fixed at 100, so width and byte count alone decide whether the image fits. Width
     * 641 breaks the 640 bound, and 1,001 bytes breaks the 1,000 limit.
     */
    private fun image(width: Int, bytes: Int = 10) = AttachmentSnapshot("image/jpeg", "a.jpg", ByteArray(bytes), width, 100)

    private fun route(draft: OutgoingMessageDraft, policy: OutgoingMmsCarrierPolicy = policy()) = DraftValidator.validate(draft, policy)

    @Test
    fun textToOneGoesBySmsAndGroupsImagesAndThresholdsByMms() {
        // The recipient comes back as "+15551234", with the spaces and parentheses dropped.
        assertEquals(SendAsSms("+15551234", "hi"), route(OutgoingMessageDraft(listOf("+1 (555) 1234"), text = "hi", smsSegmentCount = 1)))
        // Two To recipients with group messaging on give MMS for that reason alone.
        val group = route(OutgoingMessageDraft(listOf("5551", "5552"), text = "hi", smsSegmentCount = 1)) as SendAsMms
        assertEquals(setOf(CarrierRequirement.MULTIPLE_RECIPIENTS), group.message.mmsRequirements)
        // One image within bounds, with no text, is sent by MMS only because of the attachment.
        val photo = route(OutgoingMessageDraft(listOf("5551"), attachments = listOf(image(640)), smsSegmentCount = 1)) as SendAsMms
        assertEquals(setOf(CarrierRequirement.ATTACHMENT), photo.message.mmsRequirements)
        // The carrier's part threshold is inclusive: a 3-part text goes by MMS at threshold 3.
        val long = route(OutgoingMessageDraft(listOf("5551"), text = "x", smsSegmentCount = 3), policy(partThreshold = 3)) as SendAsMms
        assertEquals(setOf(CarrierRequirement.CARRIER_SMS_PART_THRESHOLD), long.message.mmsRequirements)
    }

    @Test
    fun carrierLimitsAndRecipientRulesRejectWithEveryFailure() {
        // Failures are listed together and in order. "555-1" in cc equals "5551" in To once the
        // dash is dropped, so that address is reported with both roles. The self address follows,
        // then the group flag.
        assertEquals(
            RejectedList(listOf(CallbackOutcome("5551", RecipientRole.TO, RecipientRole.CC), SelfRecipient("5552"), GroupMmsDisabled)),
            route(OutgoingMessageDraft(listOf("5551", "5552"), cc = listOf("555-1"), selfAddresses = listOf("5552"), text = "hi", smsSegmentCount = 1), policy(group = false)),
        )
        // Four recipients against a limit of three, reported as (count, limit).
        assertEquals(
            RejectedList(listOf(RecipientLimitExceeded(4, 3))),
            route(OutgoingMessageDraft(listOf("1", "2", "3", "4"), text = "hi", smsSegmentCount = 1)),
        )
        // One attachment breaks both its dimensions and the size limit, and both failures come
        // back, dimensions first.
        assertEquals(
            RejectedList(listOf(ImageDimensionsExceeded(0, 641, 100, 640, 480), MessageLimitExceeded(1_000, 1_001))),
            route(OutgoingMessageDraft(listOf("5551"), attachments = listOf(image(641, 1_001)), smsSegmentCount = 1)),
        )
    }
}
