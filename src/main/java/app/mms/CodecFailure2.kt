/*
 * Wraps a CodecError as a SubscriptionPolicy that prints as CodecFailure.
 */
package app.mms

import app.mms3.CodecError

/** The codec failed ([reason]). */
data class CodecFailure2(val reason: CodecError) : SubscriptionPolicy {
    override fun toString(): String = "CodecFailure(reason=$reason)"
}
