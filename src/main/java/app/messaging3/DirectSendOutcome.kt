package app.messaging3

import app.sms.ProcessOutcome
import messaging.SendAction

/** What one direct send ([sendMessage]) came to; [sendMessageCoroutine2] applies it to the screen. */
sealed interface DirectSendOutcome

/** The conversation moved on while the send waited: nothing was sent. */
object SendFailed : DirectSendOutcome

/** An owned or reserved MMS blocks direct sends; [messageRes] says why. */
data class SendBlocked(val messageRes: Int) : DirectSendOutcome

/** The send stopped before the outbox ([messageRes] says why); the text is queued again as the draft. */
data class SendRetry(val messageRes: Int) : DirectSendOutcome

/** The SMS went to the outbox store ([result]) and what the screen does with the thread's draft ([detail]). */
data class SmsSendResult(val result: ProcessOutcome, val detail: SendAction) : DirectSendOutcome

/** The message went the MMS way ([result] is the composer's outcome). */
data class MmsSendResult(val result: FailureResult2) : DirectSendOutcome
