/*
 * Pairs a ConversationRef with a sequence; as a non-data class, equality is by identity.
 */
package app.messaging3

internal class PendingTarget(val sequence: Long, val target: ConversationRef)
