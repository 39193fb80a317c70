package app.mms.draft

import android.content.ContentUris
import android.content.ContentValues
import android.database.SQLException
import android.os.Build
import android.provider.Telephony
import android.view.View
import android.view.Window
import app.compat.WindowApis
import app.messages.MessagingUtils
import app.mms2.DraftCommitOutcomeUnknown
import app.mms2.EndPromotionMarker
import app.mms2.MmsPartIo
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.NextPromotionMarker
import app.mms2.PartRecord
import app.mms2.PreparedMmsTextDraftTarget
import app.mms2.PromotionChildren
import app.mms2.PromotionIndexMarker
import app.mms2.TextDraftPartRow
import app.repository.requireAvailableContext
import app.sqlite.SqliteConnection
import java.util.concurrent.CancellationException

object DraftPromoter {

    fun toPartValues(row: TextDraftPartRow, subscriptionId: Int): ContentValues =
        ContentValues().apply {
            put(Telephony.Mms.Part.SEQ, row.sequence)
            put(Telephony.Mms.Part.CONTENT_TYPE, row.contentType)
            // A null charset throws IllegalStateException instead of writing a part without one.
            put(Telephony.Mms.Part.CHARSET, checkNotNull(row.charset))
            put(Telephony.Mms.Part.NAME, row.name)
            putNull(Telephony.Mms.Part.FILENAME)
            put(Telephony.Mms.Part.CONTENT_ID, row.contentId)
            put(Telephony.Mms.Part.CONTENT_LOCATION, row.contentLocation)
            putNull(Telephony.Mms.Part.CONTENT_DISPOSITION)
            putNull(Telephony.Mms.Part.CTT_S)
            putNull(Telephony.Mms.Part.CTT_T)
            put(Telephony.Mms.Part.TEXT, row.text)
            put("sub_id", subscriptionId)
        }

    fun SqliteConnection.executeSql(sql: String) {
        // The statement is stepped only once, so any result rows past the first are ignored.
        prepare(sql).use { statement ->
            statement.step()
        }
    }

    /**
     * For example, code 5 with message "busy" gives "Error code: 5, message: busy"; a null message
     * leaves off the message part.
     */
    fun throwSqlError(code: Int, message: String?): Nothing =
        throw SQLException(buildString {
            append("Error code: ").append(code)
            if (message != null) append(", message: ").append(message)
        })

    fun Window.setLightStatusBar(enabled: Boolean) {
        // The API 35 check must come first because API 35 also satisfies the API 30 check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowApis.setLightStatusBarApi35(this, enabled)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowApis.setLightStatusBarApi30(this, enabled)
            return
        }
        // Older releases: toggle the stable / hide-navigation / fullscreen layout flags.
        decorView.systemUiVisibility = if (enabled) {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility and (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN).inv()
        } else {
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    /**
     * The update matches only a row whose listed columns all still hold the expected values, so a
     * row that changed in between yields 0 updated rows instead of being overwritten.
     */
    private val partSelection =
        "_id = ? AND ${Telephony.Mms.Part.MSG_ID} = ? AND ${Telephony.Mms.Part.SEQ} = ? AND " +
            "${Telephony.Mms.Part.CONTENT_TYPE} = ? AND ${Telephony.Mms.Part.CHARSET} IS NULL AND " +
            "${Telephony.Mms.Part.NAME} = ? AND ${Telephony.Mms.Part.FILENAME} IS NULL AND " +
            "${Telephony.Mms.Part.CONTENT_ID} = ? AND ${Telephony.Mms.Part.CONTENT_LOCATION} = ? AND " +
            "${Telephony.Mms.Part.CONTENT_DISPOSITION} = ? AND ${Telephony.Mms.Part.CTT_S} IS NULL AND " +
            "${Telephony.Mms.Part.CTT_T} IS NULL AND ${Telephony.Mms.Part._DATA} = ? AND " +
            "${Telephony.Mms.Part.TEXT} IS NULL AND sub_id = ?"

    // Copies the neutral image of the selected promotion slot into its reserved copy part,
    // verifies the image before and after the copy, and then finalizes the copied child row.
    suspend fun copySelectedPromotionImage(
        repository: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        target: PreparedMmsTextDraftTarget,
        children: PromotionChildren,
        marker: PromotionIndexMarker,
    ): PromotionChildren {
        // marker.index must be a valid index into children.slots, or this throws before any
        // provider work.
        val slot = children.slots[marker.index]
        val neutral = slot.neutral as? PartRecord
            ?: failPromotionConflict(evidence, "The neutral promotion image is absent")
        // The neutral payload is captured before copying and is the reference for both checks of
        // the copy.
        val expectedBytes = neutral.binaryData
            ?: failPromotionConflict(evidence, "The neutral promotion image payload is absent")
        val copy = slot.copying ?: failPromotionConflict(evidence, "The selected promotion image copy is absent")
        migrateReservedDraft(repository, evidence, target)
        verifyPromotionImage(repository, evidence, neutral, "reverify promotion image before copy")
        val copyOperation = "copy selected MMS promotion image bytes"
        // A copy failure is captured rather than thrown so that runWithErrorReport can re-read the
        // provider state first; cancellation is rethrown so it is never treated as a copy error.
        val copyFailure = try {
            repository.requireAvailableContext()
            val resolver = repository.contentResolver
            val source = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, neutral.row.rowId)
            val destination = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, copy.row.rowId)
            MmsPartIo.copyPart(resolver, source, destination)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            exception
        }
        val afterCopy = runWithErrorReport(repository, evidence, copyOperation, copyFailure)
        val afterCopyMarker = afterCopy.progress as? PromotionIndexMarker
        // After the copy, progress must still point at the same slot; any other marker means the
        // outcome cannot be known, and the captured failure becomes the cause when there is one.
        if (afterCopyMarker == null || afterCopyMarker.index != marker.index) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, copyOperation,
                copyFailure ?: IllegalStateException("Binary copy marker changed unexpectedly"),
            ))
        }
        val copiedSlot = afterCopy.slots[marker.index]
        val copiedNeutral = copiedSlot.neutral as? PartRecord
            ?: failPromotionConflict(evidence, "The neutral promotion image disappeared after copy")
        val copiedRecord = copiedSlot.copying
            ?: failPromotionConflict(evidence, "The selected promotion image marker disappeared")
        verifyPromotionImage(repository, evidence, copiedNeutral, "reverify promotion image after copy")
        verifyPromotionBytes(repository, evidence, copiedRecord, expectedBytes, "verify selected MMS promotion image copy")
        // The bytes are checked again after migrateReservedDraft, so finalizing relies on bytes
        // confirmed after that step.
        migrateReservedDraft(repository, evidence, target)
        verifyPromotionBytes(
            repository,
            evidence,
            copiedRecord,
            expectedBytes,
            "reverify selected MMS promotion image before finalizing",
        )
        repository.requireAvailableContext()
        val finalizeOperation = "finalize selected MMS promotion image"
        // This stays 0 when the update throws, which passes the range check and leaves the
        // decision to the progress check.
        var rows = 0
        val finalizeFailure = try {
            rows = repository.contentResolver.update(
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, copiedRecord.row.rowId),
                ContentValues().apply { putNull(Telephony.Mms.Part.CONTENT_DISPOSITION) },
                partSelection,
                partSelectionArgs(copiedRecord.row, evidence.selectedSubscriptionId,
                    buildCopyKey(evidence)),
            )
            null
        } catch (e: CancellationException) {
            throw e
        } catch (exception: Exception) {
            exception
        }
        // 0 is accepted here because the progress re-read decides whether the transition happened;
        // only a count above 1 or below 0 is rejected outright.
        if (rows !in 0..1) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, finalizeOperation,
                IllegalStateException("Provider returned an impossible part update count"),
            ))
        }
        // With 3 slots, index 2 expects EndPromotionMarker(0), and index 0 expects
        // NextPromotionMarker(1).
        val expectedProgress = if (marker.index + 1 == children.slots.size)
            EndPromotionMarker(0) else NextPromotionMarker(marker.index + 1)
        val afterFinalize = runWithErrorReport(repository, evidence, finalizeOperation, finalizeFailure)
        if (afterFinalize.progress != expectedProgress) {
            MessagingUtils.throwReason(DraftCommitOutcomeUnknown(
                evidence.source.messageId, finalizeOperation,
                finalizeFailure ?: IllegalStateException("Provider did not finalize the exact binary child transition"),
            ))
        }
        return afterFinalize
    }

}
