package messaging

import app.draft.DispatchRecord
import app.messaging3.BlockState
import app.mms2.MmsDraftMessage

/**
 * A group thread the composer may edit: [draft] is the thread's MMS text draft (null when it has
 * none) and [attachments] the dispatches of its earlier drafts, which may still carry the text.
 */
data class EditableDraft(
    val draft: MmsDraftMessage?,
    val attachments: List<DispatchRecord>,
) : BlockState
