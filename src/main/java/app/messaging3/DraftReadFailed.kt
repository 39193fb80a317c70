/*
 * A retain reason that carries the DraftError it was built from.
 */
package app.messaging3

import app.mms2.DraftError

internal data class DraftReadFailed(val reason: DraftError) : RetainReason
