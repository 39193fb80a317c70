package app.messaging3

import app.sms.ProcessOutcome

/** What one direct send ([sendMessage]) came to; [sendMessageCoroutine2] applies it to the screen. */
sealed interface DirectSendOutcome

/** The conversation moved on while the send waited: nothing was sent. */
object SendFailed : DirectSendOutcome

/** An owned or reserved MMS blocks direct sends; [messageRes] says why. */
data class SendBlocked(val messageRes: Int) : DirectSendOutcome

/** The send stopped before the outbox ([messageRes] says why); the text is queued again as the draft. */
data class SendRetry(val messageRes: Int) : DirectSendOutcome

/** The SMS went to the outbox store ([result]) and what became of the thread's draft ([detail]). */
data class SmsSendResult(val result: ProcessOutcome, val detail: DraftAction) : DirectSendOutcome

/** The message went the MMS way ([result] is the composer's outcome). */
data class MmsSendResult(val result: FailureResult2) : DirectSendOutcome

/** What sending did to the SMS draft of the thread. */
enum class DraftAction { NOT_REQUIRED, CLEARED, CHANGED, FAILED }
