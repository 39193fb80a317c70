/*
 * Processing outcome for a refused request, carrying the rejection reason.
 */
package app.sms

data class Rejected(val reason: RejectionReason) : ProcessOutcome
