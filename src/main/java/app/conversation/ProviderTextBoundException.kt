package app.conversation

/** A provider text is longer than the bound the app reads. */
class ProviderTextBoundException(message: String) : IllegalStateException(message)
