/*
 * Packs several unrelated single-argument callbacks into one FunctionReference subclass. caseId
 * chooses the body, and the bound receiver supplies the object that body works on. The cases load
 * MMS header rows by id, turn a WAP push intent into a read result, start app components, toggle a
 * collapsible bar, retry a failed message, describe an attachment, and fail a CompletableDeferred.
 * Each case casts p1 and receiver to the type it expects, so a reference must be built with a
 * caseId that matches both.
 */
@file:Suppress("UNCHECKED_CAST")

package app.invalidation

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.RemoteException
import android.provider.Telephony
import android.util.Log
import android.view.View
import app.ai.store.AiDaoAction as MessageCallback
import app.mms.AppComponents
import app.components.ComponentsReady
import app.messaging3.AudioMessageViewHolder
import app.messaging3.DirectSms
import app.messaging3.GroupMms
import app.messaging3.Message
import app.messaging3.MessageStatus
import app.messaging3.TimelineAttachment
import com.lannerix.jennamessages.R
import mms.staging.IntentExtras
import mms.staging.MmsHeaderKey
import mms.staging.RejectedDecision
import mms.staging.ValidPayload
import mms.staging.WapPushCodec
import mms.staging.WapPushRead
import app.mms2.CursorMapper
import app.mms2.MessageRecord
import app.mms2.MmsCursorHelper
import app.mms2.MmsStore
import app.mms2.NullCursorFailure
import com.lannerix.jennamessages.thread.ConversationActivity
import kotlin.jvm.internal.FunctionReference
import kotlinx.coroutines.CompletableDeferred

class MultiFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
    val caseId: Int,
) : FunctionReference(arity, receiver, owner, name, signature, flags), Function1<Any?, Any?> {

    /**
     * Every case returns a value. Cases that only act return Unit, so the result type depends on
     * caseId.
     */
    override fun invoke(p1: Any?): Any? {
        return when (caseId) {
            1 -> {
                (receiver as MmsStore).queryExactHeader((p1 as Number).toLong())
            }
            2 -> {
                val messageId = (p1 as Number).toLong()
                val store = receiver as MmsStore
                store.ensureReadable()
                // Queries the system MMS provider for rows with exactly this id. A null cursor
                // goes to MmsCursorHelper.fail instead of being read.
                val cursor = store.contentResolver.query(
                    Telephony.Mms.CONTENT_URI,
                    MmsCursorHelper.HEADER_PROJECTION,
                    "_id = ?",
                    arrayOf(messageId.toString()),
                    null,
                ) ?: MmsCursorHelper.fail(NullCursorFailure)
                // use closes the cursor even when mapping or requireSingle throws.
                cursor.use {
                    val mapper = CursorMapper(cursor)
                    val rows = ArrayList<MessageRecord>().apply {
                        while (cursor.moveToNext()) {
                            add(mapper.map(cursor))
                        }
                    }
                    // requireSingle receives every mapped row, so zero rows or duplicate rows for
                    // the id reach it rather than being cut down to the first.
                    MmsCursorHelper.requireSingle(rows, "query incomplete MMS header") as MessageRecord
                }
            }
            3 -> {
                val intent = p1 as Intent
                try {
                    val extras = intent.extras
                    // The raw data extra, together with the intent's action and type, decides
                    // between a rejection and a valid PDU.
                    val payload = WapPushCodec.validatePush(extras?.get("data"), intent.action, intent.type)
                    when (payload) {
                        is RejectedDecision -> WapPushRead.Rejected(payload.reason)
                        is ValidPayload -> {
                            val pdu = payload.payload
                            // The two subscription extras are merged into one value. The
                            // transaction id and PDU type are each bounded against their header
                            // key before being stored alongside the PDU.
                            WapPushRead.Read(
                                pdu,
                                WapPushCodec.combineSubscriptions(
                                    IntentExtras.readExtra("subscription", extras),
                                    IntentExtras.readExtra("android.telephony.extra.SUBSCRIPTION_INDEX", extras),
                                ),
                                WapPushCodec.toBoundedField(MmsHeaderKey.TRANSACTION_ID, IntentExtras.readExtra("transactionId", extras)),
                                WapPushCodec.toBoundedField(MmsHeaderKey.PDU_TYPE, IntentExtras.readExtra("pduType", extras)),
                            )
                        }
                        else -> throw NoWhenBranchMatchedException()
                    }
                } catch (e: RuntimeException) {
                    // A RuntimeException from validation or from reading extras becomes a Failed
                    // result instead of propagating to the caller.
                    WapPushRead.Failed(e)
                }
            }
            4 -> {
                AppComponents.initialize(p1 as Context)
                // Initialisation runs synchronously, and the ComponentsReady marker is returned
                // only after it has finished.
                ComponentsReady
            }
            5 -> {
                val hidden = p1 as Boolean
                val activity = receiver as ConversationActivity
                val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                // The bar is only hidden while in landscape
                activity.binding.collapsibleBar.visibility = if (hidden && landscape) View.GONE else View.VISIBLE
                Unit
            }
            6 -> {
                val messageId = (p1 as Number).toLong()
                val activity = receiver as ConversationActivity
                // A retry is only considered when no draft or resend job exists and no send or
                // delete job is running. If a send or delete job is active, a deferral notice is
                // shown instead. An existing draft or resend job with no active send or delete job
                // makes the tap do nothing.
                if (activity.draftJob == null && activity.resendJob == null && activity.sendJob?.isActive != true && activity.deleteJob?.isActive != true) {
                    // singleOrNull yields null when the id is missing or appears more than once. A
                    // found message that is not FAILED is also dropped, so in all these cases
                    // nothing happens.
                    val message = activity.messageRecords
                        .singleOrNull { (it as Message).id == messageId }
                        ?.let { it as Message }
                        ?.takeIf { it.state == MessageStatus.FAILED }
                    if (message != null) {
                        // Only direct SMS conversations with a non-blank body and
                        // isDefaultSmsReady true are retried. Group MMS gets its own unavailable
                        // message, and every other case gets the generic one.
                        if (activity.currentDraftKey is DirectSms && activity.isDefaultSmsReady() && !message.body.isBlank()) {
                            // Prefer the message's own subscription, then the conversation default
                            val subscriptionId = message.subscriptionId.takeIf { activity.hasErrorCode(it) }
                                ?: activity.subscriptionId?.takeIf { activity.hasErrorCode(it) }
                            if (subscriptionId != null) {
                                activity.resendMessage(message, subscriptionId)
                            } else {
                                // When neither subscription passes hasErrorCode, showSimChooser
                                // receives a MessageCallback holding the activity and the message.
                                activity.showSimChooser(MessageCallback(3, activity, message))
                            }
                        } else {
                            activity.showMessage(if (activity.currentDraftKey is GroupMms) R.string.retry_unavailable_group_mms else R.string.composer_context_unavailable)
                        }
                    }
                } else if (activity.sendJob?.isActive == true || activity.deleteJob?.isActive == true) {
                    activity.showMessage(R.string.status_reserved_mms_deferred)
                }
                Unit
            }
            7 -> {
                val attachment = p1 as TimelineAttachment
                val binding = (receiver as AudioMessageViewHolder).binding
                val context = binding.getRoot().context
                val fileName = attachment.displayName
                val mimeType = attachment.mimeType
                // A null or blank display name falls back to a label built from the family of the
                // MIME type.
                if (fileName != null && !fileName.isBlank()) {
                    context.getString(R.string.attachment_label_named, fileName, mimeType)
                } else {
                    val kindRes = when {
                        // The prefix checks ignore case, so IMAGE/PNG counts as an image.
                        // text/vcard must match whole, and anything unmatched is labelled a plain
                        // file.
                        mimeType.startsWith("image/", true) -> R.string.attachment_kind_image
                        mimeType.startsWith("video/", true) -> R.string.attachment_kind_video
                        mimeType.startsWith("audio/", true) -> R.string.attachment_kind_audio
                        mimeType.equals("text/vcard", ignoreCase = true) -> R.string.attachment_kind_contact_card
                        else -> R.string.attachment_kind_file
                    }
                    val kindLabel = binding.getRoot().context.getString(kindRes)
                    context.getString(R.string.attachment_label_unnamed, kindLabel, mimeType)
                }
            }
            else -> {
                (receiver as CompletableDeferred<*>).completeExceptionally(p1 as Throwable)
                Unit
            }
        }
    }
}
