package draftimages

import app.messaging3.ReadyLeaseState
import app.mms2.ThreadRecipients
import conversation.DraftImageFound
import conversation.DraftImageLookup
import conversation.DraftImageMissing
import recipients.validateRecipients

/** The image slot of the draft kept under [key]: found when its recipients bind an image lease. */
internal fun lookupDraftImage(key: ThreadRecipients): DraftImageLookup =
    when (val validated = validateRecipients(key)) {
        is ReadyLeaseState -> DraftImageFound(validated.value)
        else -> DraftImageMissing
    }
