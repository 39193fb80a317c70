package app.errors

import app.draft.CompositionFailure
import app.draft.DraftOutcome
import app.draft.DraftUnavailableFailure
import com.lannerix.jennamessages.R

/**
 * The message a failed group send shows for its draft outcome: a draft that could not be written,
 * or a message that could not be composed; null for any other outcome (the caller's own message).
 */
internal fun messageResOf(outcome: DraftOutcome): Int? =
    when (outcome) {
        is DraftUnavailableFailure -> R.string.composer_draft_save_failed
        is CompositionFailure -> R.string.failed_mms_title
        else -> null
    }
