/*
 * A RejectionOutcome variant carrying a CarrierPolicy value as its reason, compared by value.
 */
package app.draft

internal data class PolicyUnavailable(val reason: CarrierPolicy) : RejectionOutcome
