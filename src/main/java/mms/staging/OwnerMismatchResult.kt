/*
 * Terminal outcome recording expected versus requested callback operations; only module code can
 * construct it.
 */
package mms.staging

data class OwnerMismatchResult internal constructor(
    val expected: CallbackOperation,
    val requested: CallbackOperation,
) : TerminalOutcome {
    override fun toString(): String = "OwnerMismatch(expected=$expected, requested=$requested)"
}
