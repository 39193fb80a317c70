package app.messaging3

/** The draft has no recipient to route to. */
object NoRecipient : RouteDecision
