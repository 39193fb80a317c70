package app.messaging3

/**
 * What composing a direct message (MessageHandler.composeMms) gave: [SendAsSms] when it goes out
 * as an SMS, [Queued] or [Retained] when it went the MMS way.
 */
sealed interface FailureResult2
