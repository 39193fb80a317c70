/*
 * A SendOutcome variant wrapping a SendFailure, printed as Failed(failure=...) instead of its
 * class name.
 */
package app.draft

internal data class FailedWithFailure(val failure: SendFailure) : SendOutcome {
    override fun toString(): String = "Failed(failure=$failure)"
}
