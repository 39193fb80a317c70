package app.mms2

/** What validating a whole draft gave: [DraftSuccess] with the prepared draft, or [DraftFailure]. */
internal sealed interface ReconcileResult

/** A draft to validate: its thread recipients, text, time, revision (null for a new one) and attachments. */
internal data class ReconcileInput(
    val target: ThreadRecipients,
    val text: String,
    val updatedAtMillis: Long,
    val revision: TextDraftRevision?,
    val attachments: List<DraftAttachment>,
)

/** The field path that failed validation and why. */
typealias DraftValidationFailure = DraftInvalidInput
