/*
 * Checks DraftValidation on MMS draft recipients, body and attachments: what it returns on
 * success, and which field and message it names on failure.
 */
package app.mms2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DraftValidationTest {
    private fun recipients(vararg raw: String) = DraftValidation.validateRecipients(ThreadRecipients(7L, raw.toList()))

    private fun failure(outcome: ReconciliationOutcome) = (outcome as WriteFailure).reason

    @Test
    fun recipientsAreNormalizedSortedAndUniqueAfterNormalization() {
        // Normalizing "+1 (555) 1234" gives "+15551234", which sorts ahead of "5552" because "+"
        // orders before digits.
        assertEquals(PreparedMmsTextDraftTarget(7L, listOf("+15551234", "5552")), (recipients("5552", "+1 (555) 1234") as Success).value)
        // "555-1" and "5551" normalize to the same number, so the second one, at index 1, is the
        // duplicate.
        assertEquals(DraftInvalidInput("recipients[1]", "Recipients must be unique after normalization"), failure(recipients("555-1", "5551")))
        assertEquals("recipients[0]", failure(recipients("10.0.0.1/TYPE=IPV4")).field)
        // A thread id of 0 is refused on expectedThreadId.
        assertEquals("expectedThreadId", failure(DraftValidation.validateRecipients(ThreadRecipients(0L, listOf("5551")))).field)
    }

    @Test
    fun draftBodyAndAttachmentsAreCheckedInOrder() {
        fun draft(text: String, vararg attachments: DraftAttachment) =
            DraftValidation.validateDraft(ReconcileInput(ThreadRecipients(7L, listOf("5551")), text, 2_000L, null, attachments.toList()))
        assertEquals(DraftInvalidInput("text", "MMS draft body must not be empty"), (draft("") as DraftFailure).reason)
        // The one-byte PNG fails on its content type, while the two-byte JPEG below is reported on
        // its data instead.
        assertEquals("attachments[0].contentType", (draft("hi", DraftAttachment("image/png", byteArrayOf(1))) as DraftFailure).reason.field)
        assertEquals(DraftInvalidInput("data", "Draft image has invalid JPEG dimensions"), DraftValidation.validateAttachment(DraftAttachment("image/jpeg", byteArrayOf(1, 2)))?.reason)
        assertNull(DraftValidation.validateAttachment(DraftAttachment("audio/amr", byteArrayOf(1))))
        val ok = (draft("hi", DraftAttachment("audio/amr", byteArrayOf(1))) as DraftSuccess).value
        assertEquals("<smil><body><par dur=\"5000ms\"><text src=\"cid:text-0\"/><audio src=\"cid:attachment-0\"/></par></body></smil>", ok.smil)
    }
}
