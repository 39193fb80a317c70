/*
 * Represents an existing text draft source with its revision, timestamp, text and attachments.
 */
package app.mms2

internal class MmsTextDraftPresentSource(
    val revision: TextDraftRevision,
    val updatedAtMillis: Long,
    val text: String,
    attachments: List<MmsDraftAttachment>
) : MmsTextDraftExactWriteSource {
    /**
     * toList copies the caller's list into this source.
     */
    val attachments: List<MmsDraftAttachment> = attachments.toList()

    init {
        // The timestamp must be in whole seconds and at least one second, so 1_500 fails and 2_000
        // passes.
        require(updatedAtMillis >= 1_000 && updatedAtMillis % 1_000 == 0L)
    }

    override fun toString(): String {
        return "MmsTextDraftExactWriteSource.Present(revision=<redacted>, " +
            "updatedAtMillis=$updatedAtMillis, text=<redacted>, " +
            "attachmentCount=${attachments.size})"
    }
}
