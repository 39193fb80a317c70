/*
 * Failed candidate result carrying a thread item; toString prints Failed, not Failed3.
 */
package app.messaging3

data class Failed3(
    val reason: ThreadItem,
) : CandidateResult {
    override fun toString(): String = "Failed(reason=$reason)"
}
