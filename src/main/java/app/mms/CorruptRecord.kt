/*
 * Failure reason for a corrupt record; toString masks its token with maskToken.
 */
package app.mms

import mms.staging.maskToken

internal sealed interface FailureReason

internal data class CorruptRecord(
    val token: String,
) : FailureReason {
    override fun toString(): String = "CorruptRecord(token=${maskToken(token)})"
}
