package app.mms2

/** The Telephony provider answered a thread query with no, several or malformed rows. */
class ProviderException(message: String) : IllegalStateException(message)
