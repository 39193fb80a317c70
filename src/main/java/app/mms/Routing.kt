/*
 * Preparation outcome that carries a failure cause as its reason.
 */
package app.mms

internal data class Routing(val reason: FailureCause) : PreparationOutcome
