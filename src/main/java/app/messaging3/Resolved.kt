/*
 * A ContextResolution case holding a ConversationThreadContext.
 */
package app.messaging3

import app.conversation.ConversationThreadContext

data class Resolved(
    val context: ConversationThreadContext
) : ContextResolution
