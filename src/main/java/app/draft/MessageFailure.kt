package app.draft

/**
 * Why a draft could not be routed to a send (RoutingState's reason): the carrier policy was
 * unavailable, the message broke the carrier limits, or the destination is not one a message can go to.
 */
internal sealed interface MessageFailure : SendFailure

/** The draft's destination cannot take a message. */
internal data object InvalidDestinationFailure : MessageFailure
