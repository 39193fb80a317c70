/*
 * Implements both ValidationOutcome and RejectionOutcome, so one list of failure strings serves
 * either result.
 */
package app.draft

internal data class RejectedFailures(val failures: List<String>) : ValidationOutcome, RejectionOutcome {
    override fun toString(): String = "Rejected(failures=$failures)"
}
