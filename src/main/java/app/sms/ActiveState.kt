/*
 * Dispatch progress: the total part count and the part indices reported successful so far.
 */
package app.sms

data class ActiveState(
    val totalParts: Int,
    val successfulParts: Set<Int>,
) : PartsState {
    override fun toString(): String = "Active(totalParts=$totalParts, successfulParts=$successfulParts)"
}
