/*
 * Processing outcome for a successful send, holding the stored message and how many parts it has.
 */
package app.sms

import app.messaging3.Message

data class Accepted(
    val message: Message,
    val partCount: Int
) : ProcessOutcome
