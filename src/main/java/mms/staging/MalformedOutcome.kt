/*
 * ParseOutcome carrying MalformedPushExtra evidence, printed as Malformed(evidence=...).
 */
package mms.staging

internal data class MalformedOutcome(
    val evidence: MalformedPushExtra,
) : ParseOutcome {
    override fun toString(): String = "Malformed(evidence=$evidence)"
}
