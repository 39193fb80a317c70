/*
 * Processing outcome for a failed dispatch, with the reason and a nullable persistence error.
 */
package app.sms

import app.messaging3.Message

data class DispatchFailed(
    val message: Message,
    val reason: DispatchFailureReason,
    val statePersistenceFailure: PersistenceError?
) : ProcessOutcome
