/*
 * Queue state holding a detail string; toString prints it under the label Mailbox.
 */
package app.mms

data class Mailbox2(
    val detail: String,
) : QueueState {
    override fun toString(): String = "Mailbox(detail=$detail)"
}
