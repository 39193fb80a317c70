package app.messages

import app.mms2.ImageMatchResult
import app.sms.ActiveState
import app.sms.CompletedState
import app.sms.FailedPartOutcome
import app.sms.FailedReport
import app.sms.MultipartReduction
import app.sms.PartsState
import app.sms.SmsPartCallback
import sms.Ignored
import sms.InvalidMultipart
import sms.Progress
import sms.Sent
import java.io.InputStream

object MessagingUtils {
    /**
     * One reduction step of a message's parts state by a part's sent report. A report that does
     * not fit (part count differs, index out of range) keeps the state; with no state yet, none.
     * After completion or failure every report is ignored; a failed part fails the message; the
     * message is sent when every part is.
     */
    @JvmStatic
    fun normalizeSelection(existing: PartsState?, callback: SmsPartCallback): MultipartReduction {
        val total = callback.totalParts
        val existingTotal = when (existing) {
            is ActiveState -> existing.totalParts
            is CompletedState -> existing.totalParts
            is FailedReport -> existing.totalParts
            null -> total
        }
        if (total < 1 || existingTotal != total || callback.partIndex !in 0 until total) {
            return MultipartReduction(existing, InvalidMultipart)
        }
        val active = when (existing) {
            is CompletedState, is FailedReport -> return MultipartReduction(existing, Ignored)
            is ActiveState -> existing
            null -> ActiveState(total, emptySet())
        }
        if (!callback.succeeded) {
            return MultipartReduction(
                FailedReport(total, callback.partIndex, callback.resultCode, callback.radioErrorCode),
                FailedPartOutcome(callback.partIndex, callback.resultCode, callback.radioErrorCode),
            )
        }
        if (callback.partIndex in active.successfulParts) return MultipartReduction(active, Ignored)
        val sent = active.successfulParts + callback.partIndex
        return if (sent.size == total) {
            MultipartReduction(CompletedState(total), Sent)
        } else {
            MultipartReduction(ActiveState(total, sent), Progress(sent.size, total))
        }
    }

    /**
     * Reads [input] until it differs from [expected] or ends: MATCH only when it holds exactly
     * those bytes. A longer stream is read no further than one chunk past them.
     */
    @JvmStatic
    fun compareStreamToBytes(input: InputStream, expected: ByteArray): ImageMatchResult {
        val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
        var compared = 0
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            if (count > expected.size - compared) return ImageMatchResult.MISMATCH
            for (index in 0 until count) {
                if (chunk[index] != expected[compared + index]) return ImageMatchResult.MISMATCH
            }
            compared += count
        }
        return if (compared == expected.size) ImageMatchResult.MATCH else ImageMatchResult.MISMATCH
    }
}
