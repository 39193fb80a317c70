/*
 * Forwards to sendOutgoingSms with the policy, the address and the record. The request must be a
 * ValidAddress, because any other SendDecision makes the cast throw ClassCastException.
 */
package app.sms

import app.messaging2.MessageHandler
import app.messaging3.MessageRecord

suspend fun sendMessageContinuation(
    messageSender: MessageHandler,
    sendPolicy: SmsSendPolicy,
    request: SendDecision,
    dispatcher: MessageRecord,
) = messageSender.sendOutgoingSms(
    policy = sendPolicy,
    address = (request as ValidAddress).address,
    dispatcher = dispatcher,
)
