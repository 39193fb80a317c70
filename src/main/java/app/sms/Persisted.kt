/*
 * Persistence outcome carrying the message that was stored.
 */
package app.sms

import app.messaging3.Message

data class Persisted(val message: Message) : PersistOutcome
