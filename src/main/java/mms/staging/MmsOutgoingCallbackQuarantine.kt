/*
 * Pairs a TerminalRecord with a reason typed as ConversationRepository.
 */
package mms.staging

internal data class MmsOutgoingCallbackQuarantine(
    val reason: ConversationRepository,
    val record: TerminalRecord,
)
