package app.mms

import mms.staging.TransportResult

/**
 * Wraps a TransportResult and keeps the default data-class toString output.
 */
data class Transport(val result: TransportResult) : IncomingMmsOutcome
