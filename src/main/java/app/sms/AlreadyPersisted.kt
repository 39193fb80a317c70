/*
 * Persistence outcome reporting that the message had already been stored before.
 */
package app.sms

import app.messaging3.Message

data class AlreadyPersisted(val message: Message): PersistOutcome
