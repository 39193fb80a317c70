package conversation

/** The outgoing send waiting for its image lease outcome: the outgoing image fence it holds. */
typealias PendingOutgoing = app.messaging3.ComposerImageOutgoingFence
