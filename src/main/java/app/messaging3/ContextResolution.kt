package app.messaging3

/** Whether a loaded timeline's thread (its recipients) could be resolved: [Resolved] or not. */
interface ContextResolution

/** The thread is missing, its lookup failed, or it was found without a context. */
object UnresolvedConversationContext : ContextResolution
