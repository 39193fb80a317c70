/*
 * A RecoveryFailure with a detail string describing invalid durable state.
 */
package app.draft

internal data class InvalidDurableStateFailure(val detail: String) : RecoveryFailure {
    override fun toString(): String = "InvalidDurableState(detail=$detail)"
}
