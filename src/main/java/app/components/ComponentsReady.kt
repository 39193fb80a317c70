package app.components

/** The answer of AppComponents.receiveCapability: the incoming MMS graph is built. */
object ComponentsReady
