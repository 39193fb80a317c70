package app.messaging3

/**
 * What a group MMS send from the composer (sendMms) came to: [Attempt] (the draft outcome of a
 * send, with the image it carried), [LeasedAttempt] (the outgoing image lease's result) or
 * [ImageFailure] (the staged image could not go, with the message to show).
 */
interface AttemptState
