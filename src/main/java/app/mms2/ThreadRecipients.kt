/*
 * Holds a thread id together with its own copy of the recipient list.
 */
package app.mms2

class ThreadRecipients(
    val threadId: Long,
    recipients: List<String>,
) {
    val recipients: List<String> =
        recipients.toList()
}
