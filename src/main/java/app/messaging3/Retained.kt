/*
 * A FailureResult2 that keeps an optional exact MMS draft and its RouteDecision.
 */
package app.messaging3

import app.mms2.MmsDraftMessage

data class Retained(
    val exactDraft: MmsDraftMessage?,
    val failure: RouteDecision,
) : FailureResult2
