/*
 * Attempt state pairing a draft outcome with an optional image attachment.
 */
package app.messaging3

import app.draft.DraftOutcome
import app.mms2.DraftAttachment

data class Attempt(
    val result: DraftOutcome,
    val imageAttachment: DraftAttachment?,
) : AttemptState
