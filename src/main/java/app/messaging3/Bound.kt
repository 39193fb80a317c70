/*
 * Pairs a conversation target with a message body; the init check makes construction throw
 * IllegalArgumentException for an empty body.
 */
package app.messaging3

internal data class Bound(
    val target: ConversationRef,
    val body: String,
) : ExitTarget {
    init {
        require(body.isNotEmpty())
    }
}
