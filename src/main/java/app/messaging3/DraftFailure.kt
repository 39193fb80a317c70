/*
 * A BlockState case that carries the DraftError explaining a failure.
 */
package app.messaging3

import app.mms2.DraftError

data class DraftFailure(
    val reason: DraftError
) : BlockState
