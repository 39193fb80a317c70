package recipients

import android.telephony.PhoneNumberUtils
import app.mms2.ThreadRecipients

/** Result of checking a thread's recipients. */
sealed interface RecipientCheck

/** Recipients of a valid thread, normalized, without duplicates and sorted. */
data class ValidRecipients(val threadId: Long, val recipients: List<String>) : RecipientCheck

/** Why the recipients were refused. */
data class InvalidRecipients(val reason: String) : RecipientCheck

/**
 * Two recipient lists that name the same people validate to equal [ValidRecipients]: phone numbers
 * lose their separators, e-mail addresses are lower-cased, and order and repeats do not count.
 */
object RecipientValidation {
    fun validate(thread: ThreadRecipients): RecipientCheck {
        if (thread.threadId <= 0L) return InvalidRecipients("thread id must be positive")
        if (thread.recipients.isEmpty()) return InvalidRecipients("no recipients")
        val normalized = thread.recipients.map { raw ->
            if (raw.isBlank()) return InvalidRecipients("blank recipient")
            normalize(raw).ifEmpty { return InvalidRecipients("invalid recipient") }
        }
        return ValidRecipients(thread.threadId, normalized.distinct().sorted())
    }

    fun normalize(address: String): String {
        val trimmed = address.trim()
        return if (trimmed.contains('@')) trimmed.lowercase() else PhoneNumberUtils.normalizeNumber(trimmed)
    }
}
