/*
 * Subscription key variant holding a MalformedPushExtra as evidence, printed as
 * Malformed(evidence=...).
 */
package mms.staging

internal data class MalformedResult(val evidence: MalformedPushExtra) : SubscriptionKey {
    override fun toString(): String = "Malformed(evidence=$evidence)"
}
