package app.mms5

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.provider.Telephony
import android.text.SpannableStringBuilder
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.webkit.MimeTypeMap
import android.widget.EdgeEffect
import androidx.coordinatorlayout.widget.CoordinatorLayout
import base.AppComponent
import base.ErrorResult
import app.sms.SmsDraftRepository
import app.service.DeviceInfo
import java.nio.CharBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.CancellationException
import jobs.DraftJob
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import media.MimeTypeTable
import mms.AttachmentRules
import mms.ConflictKind
import mms.ConflictingDraft
import app.mms2.DraftAttachment
import mms.DraftConflict
import mms.DraftException
import mms.DraftMalformed
import mms.DraftMessage
import app.mms2.DraftReference
import mms.DraftResolution
import app.mms2.ExactDraftContent
import mms.FoundHeader
import mms.HeaderLookup
import app.mms2.InvalidAddress
import mms.InvalidArgument
import mms.MalformedColumnException
import mms.MalformedDraft
import mms.MalformedHeader
import mms.MissingHeader
import app.mms2.MmsColumns
import mms.MmsHeaderRow
import mms.MmsPartRow
import app.mms2.MmsProviderStore
import app.mms2.MmsTextDraftRepository
import mms.NewestDraftState
import mms.NoDraft
import mms.NotOwnedDraft
import mms.OutcomeUnknown
import mms.OwnedDraftFound
import mms.OwnedDraftSnapshot
import mms.OwnedNewestDraft
import mms.PartReader
import mms.ProviderContractViolation
import mms.ProviderRejected
import mms.ProviderUnavailable
import mms.RecipientsRejected
import mms.RecipientsResolved
import mms.RecipientsResult
import mms.Sha256Digest
import mms.SizeLimitExceededException
import mms.SqlProjection
import mms.TextDraftTarget
import mms.ThreadRecipients
import mms.TokenNamespace
import mms.TransactionToken
import mms.UnexpectedStagingFailure
import mms.ValidAddress
import outgoing.MessageKey
import outgoing.OutboxLoadAll
import outgoing.OutboxLoadTask
import outgoing.OutboxOperation
import outgoing.OutboxStore
import outgoing.PendingSend
import outgoing.ProbeConfirmed
import outgoing.ProbePartial
import outgoing.ProbeResult
import outgoing.SendRequest
import outgoing.TransactionDigest
import persisted.AppDependencies
import persisted.JournalEntries
import persisted.JournalLoadTask
import persisted.JournalUnavailable
import persisted.LoadAllRows
import persisted.OutcomeFailed
import persisted.OutcomeSkipped
import persisted.OutcomeTimedOut
import persisted.RestoreListener
import persisted.RestoredState
import persisted.SendJournalStore
import persisted.SendOutcome
import persisted.SendScanResult
import persisted.SettingsStore
import persisted.StoreOperation
import providers.MessagingUtils
import setup.ContextTask
import support.DraftStaging
import app.mms.SmsSupport
import wiring.SendCoordinator
import work.WorkPolicy

abstract class MmsDecoder(
    @JvmField val kind: Int,
) : E5.b_2,
    E5.a_2 {
    /**
     * A subclass that does not override retrieveUntypedValue fails here with that method's
     * exception. The NullPointerException is reached only if an override returns normally. The
     * same holds for e, h, w and x.
     */
    override fun A(): Double {
        retrieveUntypedValue()
        val exception = NullPointerException()
        throw exception
    }

    abstract fun marginOf(params: ViewGroup.MarginLayoutParams): Int

    abstract fun positionFor(value: Int): Float

    abstract fun isBeyond(view: View, offset: Float): Boolean

    open fun retrieveUntypedValue() {
        throw B5.c_2("${this::class} can't retrieve untyped values")
    }

    abstract fun setMargin(
        params: ViewGroup.MarginLayoutParams,
        value: Int,
    )

    open fun accepts(result: ErrorResult): Boolean {
        return true
    }

    abstract fun setMargins(
        params: ViewGroup.MarginLayoutParams,
        first: Int,
        second: Int,
    )

    abstract fun secondaryMarginOf(params: ViewGroup.MarginLayoutParams): Int

    abstract fun minOffset(): Int

    abstract fun maxOffset(): Int

    abstract fun expandedOffset(): Int

    override fun a(descriptor: F5.Q_2, index: Int): Double {
        return A()
    }

    abstract fun hiddenOffset(): Int

    abstract override fun b(): Long

    abstract fun edgeOf(view: View): Int

    override fun c(descriptor: D5.e_2) {
    }

    abstract fun parentEdgeOf(parent: CoordinatorLayout): Int

    override fun d(descriptor: D5.e_2): E5.a_2 {
        return this
    }

    abstract fun outerEdge(): Int

    override fun e(): Boolean {
        retrieveUntypedValue()
        val exception = NullPointerException()
        throw exception
    }

    abstract fun exceedsThreshold(value: Float): Boolean

    override fun f(): Boolean {
        return true
    }

    override fun g(descriptor: D5.e_2, index: Int): String {
        return w()
    }

    abstract fun isPastEdge(view: View): Boolean

    override fun h(): Char {
        retrieveUntypedValue()
        val exception = NullPointerException()
        throw exception
    }

    abstract fun isDominant(
        first: Float,
        second: Float,
    ): Boolean

    override fun hashCode(): Int {
        // For kind 3 the hash comes from toString, which is the class simple name, so all kind-3
        // instances of one class share a hash. Other kinds use identity.
        return when (kind) {
            3 -> toString().hashCode()
            else -> super.hashCode()
        }
    }

    override fun i(descriptor: D5.e_2, index: Int): Long {
        return b()
    }

    override fun j(descriptor: D5.e_2, index: Int): Int {
        return p()
    }

    override fun k(deserializer: B5.a_2): Any? {
        return deserializer.a(this)
    }

    override fun l(descriptor: F5.Q_2, index: Int): Short {
        return v()
    }

    override fun m(descriptor: F5.Q_2, index: Int): Float {
        return x()
    }

    override fun n(descriptor: F5.Q_2, index: Int): Char {
        return h()
    }

    override fun o(descriptor: F5.Q_2, index: Int): Byte {
        return t()
    }

    abstract override fun p(): Int

    override fun q(
        descriptor: D5.e_2,
        index: Int,
        deserializer: B5.a_2,
        previousValue: Any?,
    ): Any? {
        // f() returns true in this class, so unless a subclass overrides it, the deserializer
        // always runs.
        if (!deserializer.c().g() && !f()) {
            return null
        }
        return k(deserializer)
    }

    override fun r(descriptor: F5.Q_2, index: Int): Boolean {
        return e()
    }

    abstract override fun t(): Byte

    override fun toString(): String {
        return when (kind) {
            3 -> this::class.simpleName!!
            else -> super.toString()
        }
    }

    override fun u(
        descriptor: D5.e_2,
        index: Int,
        deserializer: B5.a_2,
        previousValue: Any?,
    ): Any? {
        return k(deserializer)
    }

    abstract fun consume(value: String)

    abstract override fun v(): Short

    override fun w(): String {
        retrieveUntypedValue()
        val exception = NullPointerException()
        throw exception
    }

    override fun x(): Float {
        retrieveUntypedValue()
        val exception = NullPointerException()
        throw exception
    }

    override fun y(
        descriptor: F5.Q_2,
        index: Int,
    ): E5.b_2 {
        return z(descriptor.i(index))
    }

    override fun z(descriptor: D5.e_2): E5.b_2 {
        return this
    }

    companion object {
        @JvmStatic
        fun queryByTransactionId(
            store: MmsTextDraftRepository,
            transactionId: String,
        ): ArrayList<HeaderLookup> {
            MessagingUtils.requireAccess(store)
            val cursor =
                store.resolver.query(
                    Telephony.Mms.CONTENT_URI,
                    MmsColumns.HEADER_PROJECTION,
                    "tr_id = ?",
                    arrayOf(transactionId),
                    "_id DESC LIMIT 2",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            return cursor.use {
                val rows = ArrayList<HeaderLookup>(2)
                while (it.moveToNext()) {
                    // The query is bounded to 2 rows so a duplicate tr_id still reaches the
                    // caller. A third row means the provider ignored the LIMIT.
                    if (rows.size == 2) {
                        V2.g_2.a(ProviderContractViolation("MMS provider ignored transaction query bound"))
                        throw NullPointerException()
                    }
                    rows.add(readMessageRow(it))
                }
                rows
            }
        }

        @JvmStatic
        fun updateDigestInt(
            digest: MessageDigest,
            value: Int,
        ) {
            // The int is fed as 4 bytes, most significant first. ushr shifts in zeros and toByte
            // keeps the low 8 bits, so 0x01020304 feeds 01 02 03 04 and -1 feeds FF FF FF FF.
            digest.update((value ushr 24).toByte())
            digest.update((value ushr 16).toByte())
            digest.update((value ushr 8).toByte())
            digest.update(value.toByte())
        }

        @JvmStatic
        fun readAddressRows(statement: Q0.c_2): List<N0.h_2> {
            val idIndex = V2.g_2.j(statement, "id")
            val seqIndex = V2.g_2.j(statement, "seq")
            val fromIndex = V2.g_2.j(statement, "from")
            val toIndex = V2.g_2.j(statement, "to")
            val rows =
                buildList {
                    while (statement.M()) {
                        val id = statement.A(idIndex).toInt()
                        val seq = statement.A(seqIndex).toInt()
                        val from = statement.j(fromIndex)
                        val to = statement.j(toIndex)
                        add(N0.h_2(from, id, seq, to))
                    }
                }
            return rows.sorted()
        }

        @JvmStatic
        fun addressUri(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): Uri =
            if (store.capabilities.platformUris) {
                Telephony.Mms.Addr.getAddrUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI
                    .buildUpon()
                    .appendPath(messageId.toString())
                    .appendPath("addr")
                    .build()
            }

        @JvmStatic
        fun readMessageRow(cursor: Cursor): HeaderLookup {
            return try {
                FoundHeader(MmsColumns.readHeader(cursor))
            } catch (exception: MalformedColumnException) {
                MalformedHeader(exception.rowId, exception.column)
            }
        }

        @JvmStatic
        fun readIndexInfo(
            connection: Q0.a_2,
            name: String,
            unique: Boolean,
        ): N0.k_2? {
            return connection.Q("PRAGMA index_xinfo(`$name`)").use { statement ->
                val seqnoColumnIndex = V2.g_2.j(statement, "seqno")
                val idColumnIndex = V2.g_2.j(statement, "cid")
                val nameColumnIndex = V2.g_2.j(statement, "name")
                val descColumnIndex = V2.g_2.j(statement, "desc")
                if (seqnoColumnIndex == -1 || idColumnIndex == -1 ||
                    nameColumnIndex == -1 || descColumnIndex == -1
                ) {
                    return null
                }
                // Entries are keyed by seqno and sorted afterwards, so names and directions line
                // up by position whatever order rows arrive in. Here orders holds the column names
                // and columns holds ASC or DESC.
                val orders = LinkedHashMap<Int, String>()
                val columns = LinkedHashMap<Int, String>()
                while (statement.M()) {
                    val id = statement.A(idColumnIndex).toInt()
                    if (id < 0) {
                        // Skip row id.
                        continue
                    }
                    val seqno = statement.A(seqnoColumnIndex).toInt()
                    val columnName = statement.j(nameColumnIndex)
                    // Any desc value above 0 counts as DESC.
                    val order = if (statement.A(descColumnIndex) > 0L) "DESC" else "ASC"
                    orders[seqno] = columnName
                    columns[seqno] = order
                }
                val columnList = orders.entries.sortedBy { it.key }.map { it.value }.toList()
                val orderList = columns.entries.sortedBy { it.key }.map { it.value }.toList()
                return N0.k_2(name, unique, columnList, orderList)
            }
        }

        @JvmStatic
        suspend fun filterSuspending(
            items: ArrayList<PendingSend>,
            classify: suspend (PendingSend) -> SendOutcome,
            probe: suspend (SendRequest) -> ProbeResult,
        ): SendScanResult {
            // allSucceeded turns false only on OutcomeFailed; timed-out or skipped items leave it
            // true. An empty list gives true, not confirmed, and no keys.
            var allSucceeded = true
            var confirmed = false
            val keys = LinkedHashSet<MessageKey>()
            for (item in items) {
                val outcome = classify(item)
                if (outcome is OutcomeFailed) {
                    allSucceeded = false
                }
                // Once one item is confirmed, the remaining items are not probed.
                confirmed =
                    if (!confirmed) {
                        val result = probe(item.request)
                        result == ProbeConfirmed || (result is ProbePartial && result.confirmed)
                    } else {
                        true
                    }
                // Keys are kept only for tagged items whose outcome is not failed, timed out or
                // skipped. The LinkedHashSet drops repeats and keeps first-seen order.
                val key = item.tag?.key
                if (key != null && outcome !is OutcomeFailed && outcome !is OutcomeTimedOut && outcome !is OutcomeSkipped) {
                    keys.add(MessageKey(key))
                }
            }
            return SendScanResult(allSucceeded, confirmed, keys)
        }

        @JvmStatic
        fun resolveLookup(
            store: MmsTextDraftRepository,
            lookup: HeaderLookup,
            threadId: Long,
        ): DraftResolution {
            val header =
                when (lookup) {
                    // A missing header is reported as not owned, with no row id.
                    MissingHeader -> return NotOwnedDraft(null)
                    is MalformedHeader -> return MalformedDraft(lookup.rowId)
                    is FoundHeader -> lookup.header
                }
            // A transaction id starting with "jmd-" yields a draft token, and one starting with
            // "jm-" an outgoing token. Each keeps the text after its prefix as the digest. Any
            // other prefix, or a digest TransactionDigest rejects, gives no token. The two
            // prefixes cannot both match, so their order does not matter.
            val token =
                header.transactionId?.let { transactionId ->
                    val namespace: TokenNamespace
                    val digest: String
                    if (transactionId.startsWith("jmd-")) {
                        namespace = TokenNamespace.DRAFT
                        digest = transactionId.substring(4)
                    } else if (transactionId.startsWith("jm-")) {
                        namespace = TokenNamespace.OUTGOING
                        digest = transactionId.substring(3)
                    } else {
                        return@let null
                    }
                    if (TransactionDigest.isValid(digest)) TransactionToken(namespace, digest) else null
                }
            // A foreign creator, an outgoing token, or a msg_box other than 3 all end as
            // NotOwnedDraft carrying the row id.
            val owned = header.creator == store.creator
            val rowId = header.id
            // Only drafts created by this app with a draft token are recovered.
            if (owned && token?.namespace == TokenNamespace.DRAFT) {
                if (header.msgBox == 3) {
                    try {
                        return OwnedDraftFound(
                            OwnedDraftSnapshot(
                                buildDraftMessage(store, header, threadId, null, null, emptyList()),
                                header,
                            ),
                        )
                    } catch (exception: DraftException) {
                        // Only DraftMalformed becomes MalformedDraft; other draft failures
                        // propagate.
                        if (exception.reason !is DraftMalformed) {
                            throw exception
                        }
                        return MalformedDraft(rowId)
                    }
                }
            }
            return NotOwnedDraft(rowId)
        }

        @JvmStatic
        fun buildIncomingRecipients(
            sender: String,
            recipients: TreeSet<String>,
            selfAddresses: Set<String>,
        ): RecipientsResult {
            if (sender in selfAddresses) {
                return RecipientsRejected(InvalidArgument("selfAddresses", "Incoming MMS sender cannot be the local subscription"))
            }
            // An empty selfAddresses always passes this check, since containsAll of an empty set
            // is true.
            if (!recipients.containsAll(selfAddresses)) {
                return RecipientsRejected(InvalidArgument("selfAddresses", "Self-address result contains a non-recipient"))
            }
            // The result is a sorted set of the sender plus every recipient that is not a local
            // address. Sender "+1", recipients {"+2", "+3"} and self {"+3"} give {"+1", "+2"}. A
            // sender that is also a recipient appears once.
            return RecipientsResolved(
                TreeSet<String>().apply {
                    arrayOf(sender).toCollection(this)
                    addAll(
                        if (selfAddresses.isEmpty()) {
                            recipients.toSet()
                        } else {
                            recipients.filterTo(LinkedHashSet()) { it !in selfAddresses }
                        },
                    )
                },
            )
        }

        @JvmStatic
        fun combineFlows(vararg selectors: (Any?) -> Comparable<*>?): Comparator<Any?> {
            // At least one selector is required. Later selectors only break ties left by earlier
            // ones.
            require(selectors.size > 0)
            return compareBy(*selectors)
        }

        @JvmStatic
        suspend fun publishDraft(
            store: MmsTextDraftRepository,
            target: TextDraftTarget,
            expected: DraftReference?,
        ): DraftMessage {
            val threadRecipients = ThreadRecipients(target.threadId, target.recipients)
            val binding = MessagingUtils.loadBinding(store, threadRecipients)
            val newest = queryNewestDraft(store, target.threadId, target.recipients)
            when (newest) {
                NoDraft -> {
                    // With no draft in the thread, a non-null expected reference points at a draft
                    // that no longer exists. This is reported as a binding error instead of
                    // creating a new draft.
                    if (expected != null) {
                        V2.g_2.a(MessagingUtils.bindingError(store, target.threadId, null))
                        throw NullPointerException()
                    }
                }

                is ConflictingDraft -> {
                    V2.g_2.a(newest.conflict)
                    throw NullPointerException()
                }

                is OwnedNewestDraft -> {
                    // The provider keeps the header date in whole seconds, and buildDraftMessage
                    // multiplies it by 1000. The target time is therefore cut to whole seconds
                    // before comparing: 1234567 ms becomes 1234000 ms. Without this, a fresh
                    // timestamp would almost never equal the stored one.
                    val createdAt = target.timestampMillis / 1000L * 1000L
                    val current = newest.message
                    // The newest owned draft already holds this exact composition.
                    if (current.threadId == target.threadId &&
                        current.recipients == target.recipients &&
                        current.text == target.text &&
                        current.attachments == target.attachments &&
                        current.createdAtMillis == createdAt
                    ) {
                        return current
                    }
                    val currentReference = current.reference
                    // Replacing an existing owned draft requires the caller to name it exactly. A
                    // null or different reference means the caller's view is stale, so nothing is
                    // written.
                    if (expected == null || currentReference != expected) {
                        V2.g_2.a(MessagingUtils.bindingError(store, target.threadId, currentReference.rowId))
                        throw NullPointerException()
                    }
                }
            }
            // The token must be in the draft namespace, and its transaction id must not already
            // exist, so the new row can later be found by tr_id alone.
            val token = store.allocateToken()
            if (token.namespace != TokenNamespace.DRAFT) {
                V2.g_2.a(ProviderContractViolation("allocate MMS draft transaction"))
                throw NullPointerException()
            }
            if (hasTransactionRow(store, token.transactionId())) {
                V2.g_2.a(ProviderContractViolation("MMS draft transaction collision"))
                throw NullPointerException()
            }
            // Recipients are bound before the insert. The binding loaded at the start is the value
            // every later check compares against.
            MessagingUtils.bindRecipients(store, threadRecipients, binding)
            coroutineContext.ensureActive()
            val rowId = DraftStaging.insertDraft(store, target, token)
            coroutineContext.ensureActive()
            // Cancellation and SecurityException pass through unchanged. ProviderRejected and
            // OutcomeUnknown are rethrown without abandoning the row, because its state is not
            // known. Every other failure abandons the staged row.
            try {
                DraftStaging.writeDraftParts(store, rowId, target)
                val staged = queryHeader(store, rowId)
                if (staged == null) {
                    V2.g_2.a(ProviderContractViolation("verify staged MMS draft header"))
                    throw NullPointerException()
                }
                // The staged row is verified with thread 0, not the target thread.
                // validateDraftHeader requires header.threadId to equal the id passed in, so the
                // staged row must still sit outside the thread until publishStagedDraft moves it.
                buildDraftMessage(store, staged, 0L, target.recipients, target.text, target.attachments)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: DraftException) {
                val reason = exception.reason
                if (reason is ProviderRejected || reason is OutcomeUnknown) {
                    throw exception
                }
                DraftStaging.abandonDraft(store, rowId, token, target, reason)
            } catch (exception: SecurityException) {
                throw exception
            } catch (exception: Exception) {
                DraftStaging.abandonDraft(
                    store,
                    rowId,
                    token,
                    target,
                    UnexpectedStagingFailure("stage MMS text draft", exception),
                )
            }
            // The binding and the newest draft are checked again after staging, because either may
            // have changed while the parts were written. The binding is read once more right
            // before publishing, so the gap between the last check and the publish stays as small
            // as possible.
            try {
                coroutineContext.ensureActive()
                val bindingBeforePublish = MessagingUtils.loadBinding(store, threadRecipients)
                if (bindingBeforePublish != binding) {
                    V2.g_2.a(
                        DraftConflict(
                            target.threadId,
                            null,
                            ConflictKind.RECIPIENT_MISMATCH,
                            "The canonical provider recipient binding changed before publication",
                        ),
                    )
                    throw NullPointerException()
                }
                val newestBeforePublish = queryNewestDraft(store, target.threadId, target.recipients)
                if (!MessagingUtils.sameNewest(newest, newestBeforePublish)) {
                    V2.g_2.a(
                        DraftConflict(
                            target.threadId,
                            MessagingUtils.newestIdOf(newestBeforePublish),
                            ConflictKind.NEWEST_CHANGED,
                            "The newest provider draft changed before publication",
                        ),
                    )
                    throw NullPointerException()
                }
                coroutineContext.ensureActive()
                val restaged = queryHeader(store, rowId)
                if (restaged == null) {
                    V2.g_2.a(ProviderContractViolation("reverify staged MMS draft"))
                    throw NullPointerException()
                }
                buildDraftMessage(store, restaged, 0L, target.recipients, target.text, target.attachments)
                val bindingAtPublish = MessagingUtils.loadBinding(store, threadRecipients)
                if (bindingAtPublish != binding) {
                    V2.g_2.a(
                        DraftConflict(
                            target.threadId,
                            null,
                            ConflictKind.RECIPIENT_MISMATCH,
                            "The canonical provider recipient binding changed at publication",
                        ),
                    )
                    throw NullPointerException()
                }
                coroutineContext.ensureActive()
                DraftStaging.publishStagedDraft(store, rowId, token, target, target.threadId)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: DraftException) {
                val reason = exception.reason
                if (reason is ProviderRejected || reason is OutcomeUnknown) {
                    throw exception
                }
                val current =
                    try {
                        queryHeader(store, rowId)
                    } catch (lookupException: CancellationException) {
                        throw lookupException
                    } catch (lookupException: Exception) {
                        null
                    }
                // A row already moved into the thread is left in place.
                if (current != null && current.threadId == target.threadId) {
                    throw exception
                }
                DraftStaging.abandonDraft(store, rowId, token, target, exception.reason)
            }
            val published =
                try {
                    val header = queryHeader(store, rowId)
                    if (header == null) {
                        V2.g_2.a(ProviderContractViolation("verify published MMS draft"))
                        throw NullPointerException()
                    }
                    // After publishing, the row is verified against the target thread. A failure
                    // here is reported as OutcomeUnknown, because the row is already published and
                    // is no longer abandoned.
                    buildDraftMessage(store, header, target.threadId, target.recipients, target.text, target.attachments)
                } catch (exception: DraftException) {
                    V2.g_2.a(OutcomeUnknown(rowId, "verify published MMS draft", exception))
                    throw NullPointerException()
                }
            val newestAfterPublish = queryNewestDraft(store, target.threadId, target.recipients)
            // Success requires the newest draft in the thread to be the row just published. If a
            // newer row appeared, the call ends with a NEWEST_CHANGED conflict even though the
            // publish itself went through.
            if (newestAfterPublish is OwnedNewestDraft && newestAfterPublish.message.reference == published.reference) {
                return published
            }
            V2.g_2.a(
                DraftConflict(
                    target.threadId,
                    MessagingUtils.newestIdOf(newestAfterPublish),
                    ConflictKind.NEWEST_CHANGED,
                    "A different newest draft appeared after publication",
                ),
            )
            throw NullPointerException()
        }

        @JvmStatic
        fun compareNullable(
            first: Comparable<Any>?,
            second: Comparable<Any>?,
        ): Int {
            // null orders before any value. The same reference, including two nulls, compares
            // equal.
            if (first === second) {
                return 0
            }
            if (first == null) {
                return -1
            }
            if (second == null) {
                return 1
            }
            return first.compareTo(second)
        }

        @JvmStatic
        fun applyParentElevation(
            view: View,
            g: H3.g_2,
        ) {
            val background = g.a.b
            if (background != null && background.a) {
                var aggregatedElevation = 0f
                var current: ViewParent? = view.parent
                // Elevation is summed over every ancestor that is a View; the walk ends at the
                // first parent that is not a View.
                while (current is View) {
                    aggregatedElevation += N.E_2.e(current)
                    current = current.parent
                }
                val shadowElevation = aggregatedElevation
                // The field is written, and p() called, only when the sum changed.
                if (g.a.l != shadowElevation) {
                    g.a.l = shadowElevation
                    g.p()
                }
            }
        }

        @JvmStatic
        fun createDependencies(context: Context): AppDependencies {
            // Every dependency is built from the application context, so none holds the caller's
            // shorter-lived context.
            val service = context.applicationContext
            val outbox = OutboxStore(service)
            val repository = MmsTextDraftRepository(service)
            val component = AppComponent(service, outbox)
            val smsSupport = SmsSupport(service, 1)
            val providerStore = MmsProviderStore(service.applicationContext)
            val secondaryComponent = AppComponent(service, 24)
            val journal = SendJournalStore(service.applicationContext)
            val settings = SettingsStore(service.applicationContext)
            val task = ContextTask(service, 12)
            val deviceInfo = DeviceInfo(service)
            val coordinator = SendCoordinator(service, component, deviceInfo, smsSupport)
            val policy = WorkPolicy(0)
            val draftRepository = SmsDraftRepository(service.applicationContext)
            val job = DraftJob(draftRepository, 19)
            return AppDependencies(
                service,
                providerStore,
                repository,
                secondaryComponent,
                journal,
                settings,
                task,
                outbox,
                coordinator,
                policy,
                smsSupport,
                job,
            )
        }

        @JvmStatic
        fun setSurroundingText(
            info: EditorInfo,
            text: CharSequence?,
            selStart: Int,
            selEnd: Int,
        ) {
            // extras may be null on a fresh EditorInfo, so a Bundle is created before writing.
            if (info.extras == null) {
                info.extras = Bundle()
            }
            val input = if (text != null) SpannableStringBuilder(text) else null
            // These key strings must match exactly the ones EditorInfoCompat reads. A null text is
            // stored as null.
            info.extras.putCharSequence(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT",
                input,
            )
            info.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD",
                selStart,
            )
            info.extras.putInt(
                "androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END",
                selEnd,
            )
        }

        @JvmStatic
        fun createEventHandler(kind: Int): V2.g_2 =
            when (kind) {
                0 -> H3.i()
                1 -> H3.d_2()
                else -> H3.i()
            }

        @JvmStatic
        fun createTableFlow(
            db: H0.I,
            inTransaction: Boolean,
            tableNames: Array<String>,
            block: (Any?) -> Any?,
        ): J0.l_2 {
            val tracker = db.g()
            // The names are copied, so later changes to the caller's array do not affect the flow.
            val tables = tableNames.copyOf()
            val implementation = tracker.c
            val (resolvedTableNames, tableIds) = implementation.g(tables)
            var flow: Flow<Any?> = e1.l_2(H0.S_2(implementation, tableIds, resolvedTableNames, null))
            val client = tracker.i
            val instanceFlow =
                if (client != null) {
                    H0.n_2(0, client.h, resolvedTableNames)
                } else {
                    null
                }
            if (instanceFlow != null) {
                flow = merge(flow, instanceFlow)
            }
            // Conflating means a slow collector sees only the latest emission, not every one.
            return J0.l_2(flow.conflate(), db, inTransaction, block)
        }

        @JvmStatic
        fun hasTransactionRow(
            store: MmsTextDraftRepository,
            transactionId: String,
        ): Boolean {
            MessagingUtils.requireAccess(store)
            val projection = arrayOf(SqlProjection.aliased("_id", "jenna_action_scalar_" + "_id"))
            val cursor =
                store.resolver.query(
                    Telephony.Mms.CONTENT_URI,
                    projection,
                    "tr_id = ?",
                    arrayOf(transactionId),
                    "_id DESC LIMIT 2",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            return cursor.use {
                val idColumn = it.getColumnIndex("jenna_action_scalar_" + "_id")
                if (idColumn < 0) {
                    V2.g_2.a(ProviderContractViolation("check MMS transaction existence"))
                    throw NullPointerException()
                }
                if (it.moveToNext()) {
                    // The first row's id must come back as a non-empty string of at most 20
                    // characters. That is enough for any Long in decimal: -9223372036854775808 is
                    // 20. Any other shape is a contract violation, not absence.
                    if (!it.isNull(idColumn) && it.getType(idColumn) == Cursor.FIELD_TYPE_STRING) {
                        val rowId = it.getString(idColumn)
                        if (rowId.length != 0 && it.getString(idColumn).length <= 20) {
                            return@use true
                        }
                    }
                    V2.g_2.a(ProviderContractViolation("check MMS transaction existence"))
                    throw NullPointerException()
                }
                // No row means the transaction id is unused.
                false
            }
        }

        @JvmStatic
        fun truncateForColumn(value: String): String = value.take(127)

        @JvmStatic
        fun dropFtsSyncTriggers(connection: Q0.a_2) {
            val triggerNames = mutableListOf<String>()
            connection.Q("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { statement ->
                while (statement.M()) {
                    triggerNames += statement.j(0)
                }
            }
            // Trigger names are gathered, and the statement closed, before any DROP runs, so the
            // schema does not change while sqlite_master is still being read.
            for (triggerName in triggerNames) {
                if (triggerName.startsWith("room_fts_content_sync_")) {
                    T2.b_2.J(connection, "DROP TRIGGER IF EXISTS $triggerName")
                }
            }
        }

        @JvmStatic
        fun verifyTextPart(
            store: MmsTextDraftRepository,
            part: MmsPartRow,
            seq: Int,
            contentType: String,
            name: String,
            contentId: String,
            location: String,
            text: String?,
        ) {
            // Every field must match exactly; any mismatch falls through to the failure at the
            // end. A null text skips only the body comparison.
            if (part.seq == seq && part.contentType == contentType) {
                if (part.charset == 106 &&
                    part.name == name &&
                    part.fileName == null &&
                    part.contentId == contentId &&
                    part.contentLocation == location &&
                    part.disposition == null &&
                    part.contentStart == null &&
                    part.contentTypeType == null &&
                    part.dataPath == null
                ) {
                    // subId must be -1 wherever the provider has subscription columns.
                    if (store.capabilities.subscriptionColumns) {
                        if (part.subId != -1) {
                            MessagingUtils.failMalformed(store, part.messageId, "mid", "Draft part is not exact")
                            throw NullPointerException()
                        }
                    }
                    if (text == null || part.text == text) {
                        return
                    }
                }
            }
            MessagingUtils.failMalformed(store, part.messageId, "mid", "Draft part is not exact")
            throw NullPointerException()
        }

        @JvmStatic
        fun validateDraftHeader(
            store: MmsTextDraftRepository,
            header: MmsHeaderRow,
            threadId: Long,
        ) {
            // Checks run in order and only the first mismatching column is reported. tr_id is
            // checked last, and only when every other column matches.
            val invalidColumn =
                when {
                    header.threadId != threadId -> "thread_id"
                    header.dateSent != 0L -> "date_sent"
                    header.msgBox != 3 -> "msg_box"
                    header.read != 1 -> "read"
                    header.seen != 1 -> "seen"
                    header.messageType != 128 -> "m_type"
                    header.subscriptionId != -1 -> "sub_id"
                    header.subject != null -> "sub"
                    header.subjectCharset != null -> "sub_cs"
                    header.messageId != null -> "m_id"
                    header.contentType != "application/vnd.wap.multipart.related" -> "ct_t"
                    header.contentLocation != null -> "ct_l"
                    header.expiry != null -> "exp"
                    // text_only accepts only 0 or 1 here; buildDraftMessage later ties it to the
                    // actual parts.
                    header.textOnly != 0 && header.textOnly != 1 -> "text_only"
                    header.messageClass != "personal" -> "m_cls"
                    header.mmsVersion != 18 -> "v"
                    // m_size must be present and within 0..8388608 inclusive.
                    header.messageSize.let { it == null || it < 0L || it > 8388608L } -> "m_size"
                    header.priority != 129 -> "pri"
                    header.readReport != null -> "rr"
                    header.reportAllowed != null -> "rpt_a"
                    header.status != null -> "st"
                    header.responseStatus != null -> "resp_st"
                    header.retrieveStatus != null -> "retr_st"
                    header.retrieveText != null -> "retr_txt"
                    header.retrieveTextCharset != null -> "retr_txt_cs"
                    header.readStatus != null -> "read_status"
                    header.contentClass != null -> "ct_cls"
                    header.deliveryReport != null -> "d_rpt"
                    header.deliveryTime != null -> "d_tm"
                    header.responseText != null -> "resp_txt"
                    header.creator != store.creator -> "creator"
                    header.locked != 0 -> "locked"
                    else -> {
                        // Same prefix rules as in resolveLookup. Only a draft-namespace token
                        // passes, and only for msg_box 3.
                        val token =
                            if (header.msgBox == 3) {
                                val parsed =
                                    header.transactionId?.let { transactionId ->
                                        val namespace: TokenNamespace
                                        val digest: String
                                        if (transactionId.startsWith("jmd-")) {
                                            namespace = TokenNamespace.DRAFT
                                            digest = transactionId.substring(4)
                                        } else if (transactionId.startsWith("jm-")) {
                                            namespace = TokenNamespace.OUTGOING
                                            digest = transactionId.substring(3)
                                        } else {
                                            return@let null
                                        }
                                        if (TransactionDigest.isValid(digest)) TransactionToken(namespace, digest) else null
                                    }
                                if (parsed != null && parsed.namespace == TokenNamespace.DRAFT) parsed else null
                            } else {
                                null
                            }
                        if (token == null) "tr_id" else null
                    }
                }
            if (invalidColumn != null) {
                MessagingUtils.failMalformed(store, header.id, invalidColumn, "Owned draft header is not exact")
                throw NullPointerException()
            }
        }

        @JvmStatic
        fun encodeUtf8(value: String): ByteArray? {
            val encoder = StandardCharsets.UTF_8.newEncoder()
            encoder
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                val encoded = encoder.encode(CharBuffer.wrap(value))
                // Only the remaining bytes are copied, because the encoder's buffer may be larger
                // than its content.
                ByteArray(encoded.remaining()).also(encoded::get)
            } catch (_: CharacterCodingException) {
                null
            }
        }

        @JvmStatic
        fun writeBooleanField(
            parcel: Parcel,
            id: Int,
            value: Boolean?,
        ) {
            // A null value writes nothing, not even a header, so the field is simply absent. A
            // boolean takes a 4-byte int: 1 for true, 0 for false.
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 4)
            parcel.writeInt(if (value) 1 else 0)
        }

        @JvmStatic
        fun utf8ByteCount(value: String): Int? {
            val encoder = StandardCharsets.UTF_8.newEncoder()
            encoder
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            return try {
                // Counts encoded bytes without keeping them: "é" is 2 and "€" is 3. Malformed
                // input gives null.
                encoder.encode(CharBuffer.wrap(value)).remaining()
            } catch (_: CharacterCodingException) {
                null
            }
        }

        @JvmStatic
        fun writeBundle(
            parcel: Parcel,
            id: Int,
            bundle: Bundle?,
            writeNull: Boolean,
        ) {
            // With writeNull set, a null value is written as a size-0 header so the field is
            // present but empty; otherwise nothing is written. The other writers with writeNull
            // follow the same rule.
            if (bundle == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeBundle(bundle)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        suspend fun getTransactionContext(
            db: H0.I,
            inTransaction: Boolean,
        ): CoroutineContext {
            if (db.k()) {
                if (coroutineContext[H0.J_2.a] != null) {
                    throw ClassCastException()
                }
                if (inTransaction) {
                    return db.b
                }
                return db.a_3.a
            }
            return db.a_3.a
        }

        @JvmStatic
        fun writeByteArray(
            parcel: Parcel,
            id: Int,
            bytes: ByteArray?,
            writeNull: Boolean,
        ) {
            if (bytes == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeByteArray(bytes)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeByteArrays(
            parcel: Parcel,
            id: Int,
            arrays: Array<ByteArray>?,
        ) {
            if (arrays == null) {
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            // The array count comes first, then each byte array in turn, all inside one size
            // header.
            val length = arrays.size
            parcel.writeInt(length)
            for (i in 0..<length) {
                parcel.writeByteArray(arrays[i])
            }
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun getEdgeDistance(edgeEffect: EdgeEffect): Float {
            // Below API 31 a distance of 0 is reported.
            if (Build.VERSION.SDK_INT >= 31) {
                return Q.c_2.b(edgeEffect)
            } else {
                return 0f
            }
        }

        @JvmStatic
        fun writeDouble(
            parcel: Parcel,
            id: Int,
            value: Double?,
        ) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 8)
            parcel.writeDouble(value)
        }

        @JvmStatic
        fun writeBinder(
            parcel: Parcel,
            id: Int,
            binder: IBinder?,
        ) {
            if (binder == null) {
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeStrongBinder(binder)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeIntArray(
            parcel: Parcel,
            id: Int,
            values: IntArray?,
            writeNull: Boolean,
        ) {
            if (values == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeIntArray(values)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun lastElement(list: List<Any?>): Any? {
            // An empty list throws NoSuchElementException, not an index error.
            if (list.isEmpty()) {
                throw NoSuchElementException()
            }
            return list[list.size - 1]
        }

        @JvmStatic
        fun writeInteger(
            parcel: Parcel,
            id: Int,
            value: Int?,
        ) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 4)
            parcel.writeInt(value)
        }

        @JvmStatic
        fun writeLong(
            parcel: Parcel,
            id: Int,
            value: Long?,
        ) {
            if (value == null) {
                return
            }
            writeHeader(parcel, id, 8)
            parcel.writeLong(value)
        }

        @JvmStatic
        fun guessMimeType(name: String): String? {
            if (name.isBlank()) {
                return null
            }
            // The fragment is cut before the query, then only the extension of the last path
            // segment is kept: "a/b.tar.GZ?x=1#f" gives "gz". A name with no dot, or one ending in
            // a dot, gives null.
            val path = name.substringBefore('#').substringBefore('?')
            val substring = path.substringAfterLast('/').substringAfterLast('.', "")
            if (substring.isBlank()) {
                return null
            }
            substring.lowercase(Locale.ROOT).let {
                // The app's own table is consulted before the platform MimeTypeMap.
                val mime = MimeTypeTable.byExtension[it]
                if (mime != null) {
                    return mime
                }
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
            }
        }

        @JvmStatic
        fun writeParcelable(
            parcel: Parcel,
            id: Int,
            parcelable: Parcelable?,
            flags: Int,
            writeNull: Boolean,
        ) {
            if (parcelable == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcelable.writeToParcel(parcel, flags)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeString(
            parcel: Parcel,
            id: Int,
            value: String?,
            writeNull: Boolean,
        ) {
            if (value == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeString(value)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeStringArray(
            parcel: Parcel,
            id: Int,
            strArr: Array<String>?,
            writeNull: Boolean,
        ) {
            if (strArr == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeStringArray(strArr)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeStringList(
            parcel: Parcel,
            id: Int,
            strList: List<String>?,
        ) {
            if (strList == null) {
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            parcel.writeStringList(strList)
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeParcelableArray(
            parcel: Parcel,
            id: Int,
            parcels: Array<out Parcelable?>?,
            flags: Int,
        ) {
            if (parcels == null) {
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            val length = parcels.size
            parcel.writeInt(length)
            for (parcelable in parcels) {
                if (parcelable == null) {
                    // A null element is a single 0 int with no payload after it.
                    parcel.writeInt(0)
                } else {
                    // Each element is prefixed with its own byte length.
                    val posField = parcel.dataPosition()
                    // The 1 is only a placeholder. It is overwritten below with the element's byte
                    // length once writeToParcel has run.
                    parcel.writeInt(1)
                    val posData = parcel.dataPosition()
                    parcelable.writeToParcel(parcel, flags)
                    val posEnd = parcel.dataPosition()
                    parcel.setDataPosition(posField)
                    parcel.writeInt(posEnd - posData)
                    parcel.setDataPosition(posEnd)
                }
            }
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun writeParcelableList(
            parcel: Parcel,
            id: Int,
            list: List<Parcelable?>?,
            writeNull: Boolean,
        ) {
            if (list == null) {
                if (writeNull) {
                    writeHeader(parcel, id, 0)
                }
                return
            }
            val posStart = writeSizePlaceholder(id, parcel)
            val length = list.size
            parcel.writeInt(length)
            for (i in 0..<length) {
                val parcelable = list[i]
                if (parcelable == null) {
                    parcel.writeInt(0)
                } else {
                    val posField = parcel.dataPosition()
                    parcel.writeInt(1)
                    val posData = parcel.dataPosition()
                    // Elements are always written with flags 0 here, while writeParcelableArray
                    // passes the caller's flags.
                    parcelable.writeToParcel(parcel, 0)
                    val posEnd = parcel.dataPosition()
                    parcel.setDataPosition(posField)
                    parcel.writeInt(posEnd - posData)
                    parcel.setDataPosition(posEnd)
                }
            }
            finishSizeHeader(posStart, parcel)
        }

        @JvmStatic
        fun isFromSource(
            event: MotionEvent,
            source: Int,
        ): Boolean {
            // True only when every bit of source is set in the event's source, not just any one of
            // them.
            return (event.source and source) == source
        }

        @JvmStatic
        fun mapEdgeMode(ordinal: Int): Int {
            val values = intArrayOf(1, 2, 3)
            // Ordinals 0, 1 and 2 map to 1, 2 and 3. Any other ordinal falls back to 1.
            for (index in 0..<3) {
                val value = values[index]
                val valueOrdinal = value - 1
                if (value == 0) {
                    throw NullPointerException()
                }
                if (valueOrdinal == ordinal) {
                    return value
                }
            }
            return 1
        }

        @JvmStatic
        fun writeHeader(
            parcel: Parcel,
            id: Int,
            size: Int,
        ) {
            // The id goes in the low 16 bits and the payload size in the high 16 bits: id 3 with
            // size 4 gives 0x00040003. Both must fit in 16 bits, or the id bleeds into the size. A
            // size of 0 with no payload marks a null field.
            parcel.writeInt(id or (size shl 16))
        }

        @JvmStatic
        fun writeSizePlaceholder(
            id: Int,
            parcel: Parcel,
        ): Int {
            // The field id is written with all 16 high bits set, followed by a 0 int that
            // finishSizeHeader later overwrites with the payload length. For id 5 the first int is
            // 0xFFFF0005. The returned position is where the payload starts.
            parcel.writeInt(id or -0x10000)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        @JvmStatic
        fun createLazy(
            mode: LazyThreadSafetyMode,
            initializer: () -> Any?,
        ): Lazy<Any?> = lazy(mode, initializer)

        @JvmStatic
        fun finishSizeHeader(
            posStart: Int,
            parcel: Parcel,
        ) {
            val posEnd = parcel.dataPosition()
            // This steps back 4 bytes to the placeholder, stores the payload length, then restores
            // the end position. Skipping the restore would let the next field overwrite this
            // payload. A payload from 8 to 20 stores 12 at position 4.
            parcel.setDataPosition(posStart - 4)
            parcel.writeInt(posEnd - posStart)
            parcel.setDataPosition(posEnd)
        }

        @JvmStatic
        fun createLazyValue(initializer: () -> Any?): Lazy<Any?> = lazy(initializer)

        @JvmStatic
        fun queryNewestDraft(
            store: MmsTextDraftRepository,
            threadId: Long,
            expectedRecipients: List<String>,
        ): NewestDraftState {
            MessagingUtils.requireAccess(store)
            val cursor =
                store.resolver.query(
                    Telephony.Mms.CONTENT_URI,
                    MmsColumns.HEADER_PROJECTION,
                    "thread_id = ? AND msg_box = ?",
                    arrayOf(threadId.toString(), "3"),
                    "_id DESC LIMIT 2",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            // Only the first row is examined: the highest _id in msg_box 3 for the thread. An
            // older owned draft behind a foreign or malformed newest row is never considered.
            val newest =
                cursor.use {
                    if (it.moveToNext()) {
                        readMessageRow(it)
                    } else {
                        MissingHeader
                    }
                }
            val row =
                when (newest) {
                    MissingHeader -> return NoDraft
                    is MalformedHeader ->
                        return ConflictingDraft(
                            DraftConflict(
                                threadId,
                                newest.rowId,
                                ConflictKind.MALFORMED_NEWEST,
                                "The newest provider draft header is malformed",
                            ),
                        )

                    is FoundHeader -> newest.header
                }
            // Same prefix rules as in resolveLookup.
            val token =
                row.transactionId?.let { transactionId ->
                    val namespace: TokenNamespace
                    val digest: String
                    if (transactionId.startsWith("jmd-")) {
                        namespace = TokenNamespace.DRAFT
                        digest = transactionId.substring(4)
                    } else if (transactionId.startsWith("jm-")) {
                        namespace = TokenNamespace.OUTGOING
                        digest = transactionId.substring(3)
                    } else {
                        return@let null
                    }
                    if (TransactionDigest.isValid(digest)) TransactionToken(namespace, digest) else null
                }
            val owned = row.creator == store.creator
            val rowId = row.id
            if (owned && token?.namespace == TokenNamespace.DRAFT) {
                if (row.msgBox == 3) {
                    val message =
                        try {
                            buildDraftMessage(store, row, threadId, null, null, emptyList())
                        } catch (exception: DraftException) {
                            if (exception.reason !is DraftMalformed) {
                                throw exception
                            }
                            return ConflictingDraft(
                                DraftConflict(
                                    threadId,
                                    rowId,
                                    ConflictKind.MALFORMED_NEWEST,
                                    "The newest Jenna draft is malformed",
                                ),
                            )
                        }
                    // Recipients are compared as lists, so both order and content must match.
                    if (message.recipients != expectedRecipients) {
                        return ConflictingDraft(
                            DraftConflict(
                                threadId,
                                rowId,
                                ConflictKind.RECIPIENT_MISMATCH,
                                "The newest draft recipient set does not match the target",
                            ),
                        )
                    }
                    return OwnedNewestDraft(message, row)
                }
            }
            // Any newest row that is not an owned msg_box 3 row with a draft token blocks as a
            // FOREIGN_NEWEST conflict.
            return ConflictingDraft(
                DraftConflict(
                    threadId,
                    rowId,
                    ConflictKind.FOREIGN_NEWEST,
                    "The newest provider draft is not an exact Jenna draft",
                ),
            )
        }

        @JvmStatic
        fun buildDraftMessage(
            store: MmsTextDraftRepository,
            header: MmsHeaderRow,
            threadId: Long,
            expectedRecipients: List<String>?,
            expectedText: String?,
            expectedAttachments: List<DraftAttachment>,
        ): DraftMessage {
            val headerId = header.id
            try {
                validateDraftHeader(store, header, threadId)
                // Same prefix rules as in resolveLookup. A missing token and a wrong namespace are
                // reported separately.
                val token =
                    header.transactionId?.let { transactionId ->
                        val namespace: TokenNamespace
                        val digest: String
                        if (transactionId.startsWith("jmd-")) {
                            namespace = TokenNamespace.DRAFT
                            digest = transactionId.substring(4)
                        } else if (transactionId.startsWith("jm-")) {
                            namespace = TokenNamespace.OUTGOING
                            digest = transactionId.substring(3)
                        } else {
                            return@let null
                        }
                        if (TransactionDigest.isValid(digest)) TransactionToken(namespace, digest) else null
                    }
                if (token == null) {
                    MessagingUtils.failMalformed(store, headerId, "tr_id", "Invalid jmd token")
                    throw NullPointerException()
                }
                val namespace = token.namespace
                if (namespace != TokenNamespace.DRAFT) {
                    MessagingUtils.failMalformed(store, headerId, "tr_id", "Wrong namespace")
                    throw NullPointerException()
                }
                val rawRecipients = queryAddresses(store, headerId)
                // Recipients are compared as ordered lists, so the expected list must be in the
                // sorted order queryAddresses enforces.
                if (expectedRecipients != null && rawRecipients != expectedRecipients) {
                    MessagingUtils.failMalformed(
                        store,
                        headerId,
                        "address",
                        "Persisted recipients differ from the staged composition",
                    )
                    throw NullPointerException()
                }
                val content = queryParts(store, headerId)
                if (expectedText != null && content.text != expectedText) {
                    MessagingUtils.failMalformed(
                        store,
                        headerId,
                        "text",
                        "Persisted text differs from the staged composition",
                    )
                    throw NullPointerException()
                }
                val existingAttachments = content.attachments
                // The attachment comparison is keyed on expectedText, so callers that pass null
                // text skip both the text and the attachment checks.
                if (expectedText != null && existingAttachments != expectedAttachments) {
                    MessagingUtils.failMalformed(
                        store,
                        headerId,
                        "_data",
                        "Persisted attachments differ from the staged composition",
                    )
                    throw NullPointerException()
                }
                // text_only must be 1 exactly when there are no attachments, and 0 otherwise.
                val textOnly = if (existingAttachments.isEmpty()) 1 else 0
                if (header.textOnly != textOnly) {
                    MessagingUtils.failMalformed(
                        store,
                        headerId,
                        "text_only",
                        "Persisted text-only flag does not match the exact parts",
                    )
                    throw NullPointerException()
                }
                if (header.messageSize != content.totalSize) {
                    MessagingUtils.failMalformed(
                        store,
                        headerId,
                        "m_size",
                        "Persisted MMS size does not match the exact parts",
                    )
                    throw NullPointerException()
                }
                require(headerId > 0L)
                require(namespace == TokenNamespace.DRAFT)
                // The header date is in seconds; multiplying by 1000 gives the millisecond value
                // publishDraft compares against, so 1234 becomes 1234000.
                return DraftMessage(
                    DraftReference(token.transactionId(), headerId),
                    threadId,
                    rawRecipients,
                    content.text,
                    header.date * 1000L,
                    existingAttachments,
                )
            } catch (exception: MalformedColumnException) {
                // A malformed column read anywhere above is reported against its own row id when
                // it has one, otherwise against the header id.
                MessagingUtils.failMalformed(store, exception.rowId ?: headerId, exception.column, exception.reason)
                throw NullPointerException()
            }
        }

        @JvmStatic
        fun sha256Id(bytes: ByteArray): Sha256Digest {
            val instance = MessageDigest.getInstance("SHA-256")
            instance.update(bytes)
            val digest = instance.digest()
            // SHA-256 always yields 32 bytes; the size check only guards the Sha256Digest
            // invariant.
            return checkNotNull(digest.takeIf { it.size == 32 }?.let { Sha256Digest(it) })
        }

        @JvmStatic
        fun selectNormalizedAddress(
            address: String,
            subscriberAddress: String?,
        ): String? {
            // The subscriber address wins whenever it normalizes; address is only the fallback.
            if (subscriberAddress != null) {
                val normalized = normalizePhone(subscriberAddress)
                if (normalized != null) {
                    return normalized
                }
            }
            return normalizePhone(address)
        }

        @JvmStatic
        fun normalizePhone(raw: String): String? {
            val value = raw.trim()
            // The value is trimmed first. An empty value, or one longer than 512 characters, is
            // rejected.
            if (value.isEmpty() || value.length > 512) {
                return null
            }
            var plusSeen = false
            var digitSeen = false
            val normalized =
                buildString {
                    for (i in value.indices) {
                        val c = value[i]
                        val digit = Character.digit(c, 10)
                        if (digit >= 0) {
                            // Any decimal digit is stored as its ASCII form.
                            append('0' + digit)
                            digitSeen = true
                        } else if (c == '+') {
                            // '+' is accepted once, and only before anything has been written.
                            // Separators before it are dropped, so " (+12" gives "+12", while
                            // "1+2" gives null.
                            if (plusSeen || isNotEmpty()) return null
                            append(c)
                            plusSeen = true
                        } else if (c != ' ' &&
                            c != '-' &&
                            c != '(' &&
                            c != ')' &&
                            c != '.'
                        ) {
                            return null
                        }
                    }
                }
            // A value without any digit, such as "+" or "()", gives null.
            return normalized.takeIf { digitSeen }
        }

        @JvmStatic
        fun onEdgePull(
            edgeEffect: EdgeEffect,
            deltaDistance: Float,
            displacement: Float,
        ): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return Q.c_2.c(edgeEffect, deltaDistance, displacement)
            } else {
                // Below API 31 the full delta is returned as consumed.
                Q.b_2.a(edgeEffect, deltaDistance, displacement)
                return deltaDistance
            }
        }

        @JvmStatic
        fun partUri(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): Uri =
            if (store.capabilities.platformUris) {
                // Where the platform helper is not used, the URI is built by hand as the Mms
                // content URI, then the message id, then "part".
                Telephony.Mms.Part.getPartUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI
                    .buildUpon()
                    .appendPath(messageId.toString())
                    .appendPath("part")
                    .build()
            }

        @JvmStatic
        fun withTransaction(
            db: H0.I,
            readOnly: Boolean,
            inTransaction: Boolean,
            block: (Any?) -> Any?,
        ): Any? {
            db.a()
            if (db.k() && !db.l() && db.i.get() != null) {
                throw IllegalStateException(
                    "Cannot access database on a different coroutine context " +
                        "inherited from a suspending transaction.",
                )
            }
            @Suppress("UNCHECKED_CAST")
            return runBlocking(block = N0.c_2(db, null, block, inTransaction, readOnly) as suspend CoroutineScope.() -> Any?)
        }

        @JvmStatic
        suspend fun runInTransaction(
            db: H0.I,
            readOnly: Boolean,
            inTransaction: Boolean,
            block: (Any?) -> Any?,
        ): Any? {
            if (db.k() && db.n() && db.l()) {
                return db.q(readOnly, N0.g_2(db, null, block, inTransaction, readOnly))
            }
            val context = getTransactionContext(db, inTransaction)
            @Suppress("UNCHECKED_CAST")
            return withContext(
                context,
                N0.d_2(db, null, block, readOnly, inTransaction) as suspend CoroutineScope.() -> Any?,
            )
        }

        @JvmStatic
        suspend fun loadPersistedMessage(
            store: SendJournalStore,
            settingsStore: SettingsStore,
            outbox: OutboxStore,
            listener: RestoreListener,
        ): RestoredState? {
            // An unavailable journal yields null, and nothing else is loaded.
            val entries =
                when (val read = store.readEntries()) {
                    is JournalUnavailable -> return null
                    is JournalEntries -> read.entries
                }
            val restored =
                entries.filter { entry ->
                    when (entry.state.ordinal) {
                        in 0..11 -> true
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            // The listener hears every restored key before the snapshots are loaded.
            for (entry in restored) {
                listener.invoke(MessageKey(entry.key))
            }
            val snapshot = SendJournalStore.load(StoreOperation.LOAD, LoadAllRows, JournalLoadTask(store, 0))
            val settings = settingsStore.read()
            val status = outbox.readStatus()
            val outboxSnapshot = OutboxStore.load(OutboxOperation.LOAD, OutboxLoadAll, OutboxLoadTask(outbox, 0))
            return RestoredState(snapshot, settings, status, outboxSnapshot)
        }

        @JvmStatic
        fun queryHeader(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): MmsHeaderRow? {
            return when (val row = queryHeaderRow(store, messageId)) {
                // An absent row gives null; a malformed row is reported, not returned.
                MissingHeader -> null
                is MalformedHeader -> {
                    MessagingUtils.failMalformed(store, row.rowId ?: messageId, row.column, "Header row is malformed")
                    throw NullPointerException()
                }

                is FoundHeader -> row.header
            }
        }

        @JvmStatic
        fun queryHeaderRow(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): HeaderLookup {
            MessagingUtils.requireAccess(store)
            val uri = ContentUris.withAppendedId(Telephony.Mms.CONTENT_URI, messageId)
            val cursor =
                store.resolver.query(
                    uri,
                    MmsColumns.HEADER_PROJECTION,
                    "_id = ?",
                    arrayOf(messageId.toString()),
                    "_id ASC LIMIT 2",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            return cursor.use {
                if (!it.moveToNext()) {
                    return@use MissingHeader
                }
                val row = readMessageRow(it)
                // LIMIT 2 lets a second row with the same id be detected. A second row, or an id
                // other than the one requested, is reported as a malformed _id.
                if (it.moveToNext() || V2.g_2.Q(row) != messageId) {
                    return@use MalformedHeader(messageId, "_id")
                }
                row
            }
        }

        @JvmStatic
        fun queryMessages(
            store: MmsTextDraftRepository,
            threadId: Long,
            limit: Int,
            ascending: Boolean,
            beforeId: Long?,
        ): ArrayList<HeaderLookup> {
            MessagingUtils.requireAccess(store)
            val segment =
                buildString {
                    append("thread_id = ? AND msg_box = ?")
                    // beforeId pages backwards: only rows with a smaller _id are returned.
                    if (beforeId != null) {
                        append(" AND _id < ?")
                    }
                }
            val selectionArgs =
                buildList {
                    add(threadId.toString())
                    add("3")
                    if (beforeId != null) {
                        add(beforeId.toString())
                    }
                }.toTypedArray()
            val order = "_id " + (if (ascending) "ASC" else "DESC") + " LIMIT " + limit
            val cursor =
                store.resolver.query(
                    Telephony.Mms.CONTENT_URI,
                    MmsColumns.HEADER_PROJECTION,
                    segment,
                    selectionArgs,
                    order,
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            return cursor.use {
                val out = ArrayList<HeaderLookup>(limit)
                // The limit is also enforced while reading, so at most limit rows return even if
                // the provider ignores the LIMIT clause.
                while (it.moveToNext() && out.size < limit) {
                    out += readMessageRow(it)
                }
                out
            }
        }

        @JvmStatic
        fun queryAddresses(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): ArrayList<String> {
            MessagingUtils.requireAccess(store)
            val uri = addressUri(store, messageId)
            val capabilities = store.capabilities
            val subscriptionColumns = capabilities.subscriptionColumns
            val cursor =
                store.resolver.query(
                    uri,
                    MmsColumns.addressProjection(subscriptionColumns),
                    null,
                    null,
                    "_id ASC LIMIT 130",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            return cursor.use {
                val out = ArrayList<String>()
                var senderCount = 0
                while (it.moveToNext()) {
                    // The query asks for 130 rows: one FROM row, at most 128 TO rows, and one
                    // extra only to detect overflow. The extra row fails here before it is parsed.
                    if (out.size + senderCount == 129) {
                        MessagingUtils.failMalformed(store, messageId, "msg_id", "Address count exceeds the exact bound")
                        throw NullPointerException()
                    }
                    val row = MmsColumns.readAddress(it, messageId, subscriptionColumns)
                    if (row.charset != 106 || (subscriptionColumns && row.subId != -1)) {
                        MessagingUtils.failMalformed(store, messageId, "type", "Address row is not exact")
                        throw NullPointerException()
                    }
                    val type = row.type
                    val address = row.address
                    // 137 is the FROM row, 151 a TO row.
                    if (type == 137) {
                        // A draft has exactly one FROM row, and its address is the literal
                        // insert-address-token. A second FROM row, or any other address, fails.
                        if (senderCount != 0 || address != "insert-address-token") {
                            MessagingUtils.failMalformed(
                                store,
                                messageId,
                                "address",
                                "Draft must contain one exact insert-address-token FROM row",
                            )
                            throw NullPointerException()
                        }
                        senderCount++
                        continue
                    }
                    if (type != 151) {
                        MessagingUtils.failMalformed(store, messageId, "type", "Address role is not exact")
                        throw NullPointerException()
                    }
                    when (val parsed = MessagingUtils.parseAddress(address)) {
                        is ValidAddress -> {
                            // Recipients must already be stored in the form parseAddress produces.
                            // A stored value that would change on normalizing is rejected, not
                            // rewritten.
                            if (parsed.normalized != address) {
                                MessagingUtils.failMalformed(
                                    store,
                                    messageId,
                                    "address",
                                    "Address row is not stored in normalized form",
                                )
                                throw NullPointerException()
                            }
                            out.add(parsed.normalized)
                        }

                        is InvalidAddress -> {
                            MessagingUtils.failMalformed(store, messageId, "address", "Address row is malformed")
                            throw NullPointerException()
                        }
                    }
                }
                if (senderCount != 1) {
                    MessagingUtils.failMalformed(store, messageId, "msg_id", "Invalid address count")
                    throw NullPointerException()
                }
                val size = out.size
                // A draft must have between 1 and 128 TO rows.
                if (1 > size || size >= 129) {
                    MessagingUtils.failMalformed(store, messageId, "msg_id", "Invalid address count")
                    throw NullPointerException()
                }
                // TO rows, read in _id order, must already be ascending with no duplicates. This
                // lets callers compare the result with equals against a sorted target list.
                if (out != out.sorted() || out.toSet().size != out.size) {
                    MessagingUtils.failMalformed(
                        store,
                        messageId,
                        "address",
                        "TO rows are not sorted unique normalized recipients",
                    )
                    throw NullPointerException()
                }
                out
            }
        }

        @JvmStatic
        fun queryParts(
            store: MmsTextDraftRepository,
            messageId: Long,
        ): ExactDraftContent {
            MessagingUtils.requireAccess(store)
            val uri = partUri(store, messageId)
            val capabilities = store.capabilities
            val cursor =
                store.resolver.query(
                    uri,
                    MmsColumns.partProjection(capabilities.subscriptionColumns),
                    null,
                    null,
                    "seq ASC, _id ASC LIMIT 35",
                )
            if (cursor == null) {
                V2.g_2.a(ProviderUnavailable)
                throw NullPointerException()
            }
            val out =
                cursor.use {
                    val rows = ArrayList<MmsPartRow>(34)
                    while (it.moveToNext()) {
                        // 34 rows is the most allowed: the SMIL part, the text part, and up to 32
                        // attachments. A 35th row fails.
                        if (rows.size == 34) {
                            MessagingUtils.failMalformed(store, messageId, "mid", "Part query exceeded its exact bound")
                            throw NullPointerException()
                        }
                        rows += MmsColumns.readPart(it, messageId, capabilities.subscriptionColumns)
                    }
                    rows
                }
            val subscriptionColumns = capabilities.subscriptionColumns
            if (out.size < 2) {
                MessagingUtils.failMalformed(store, messageId, "mid", "Draft must have at least two inline parts")
                throw NullPointerException()
            }
            // Rows are ordered by seq and then _id, so the SMIL part (seq -1) comes first and the
            // text part (seq 0) second.
            val smil = out[0]
            val text = out[1]
            // The text part is checked before the attachments. The SMIL part is checked only after
            // them, because the expected SMIL is generated from the attachment list.
            verifyTextPart(
                store,
                text,
                0,
                "text/plain",
                "text-0.txt",
                "<text-0>",
                "text-0.txt",
                null,
            )
            val textBody = text.text
            if (textBody == null) {
                MessagingUtils.failMalformed(store, messageId, "text", "Text body is absent")
                throw NullPointerException()
            }
            if (textBody.isEmpty()) {
                MessagingUtils.failMalformed(store, messageId, "text", "Text body is empty")
                throw NullPointerException()
            }

            // The first attachment has index 0 and seq 1. Names, content id and location are
            // derived from that index.
            val existingAttachments =
                out.drop(2).mapIndexed { index, part ->
                    val mediaType = part.contentType
                    // Attachment parts follow the text part in order, with exact generated names.
                    if (part.seq != index + 1 ||
                        mediaType !in AttachmentRules.supportedTypes ||
                        part.charset != null ||
                        part.name != AttachmentRules.fileName(index, mediaType) ||
                        part.fileName != null ||
                        part.contentId != AttachmentRules.contentId(index) ||
                        part.contentLocation != AttachmentRules.fileName(index, mediaType) ||
                        part.disposition != null ||
                        part.contentStart != null ||
                        part.contentTypeType != null ||
                        part.dataPath.isNullOrEmpty() ||
                        part.text != null
                    ) {
                        MessagingUtils.failMalformed(store, part.messageId, "mid", "Draft attachment part is not exact")
                        throw NullPointerException()
                    }
                    if (subscriptionColumns && part.subId != -1) {
                        MessagingUtils.failMalformed(store, part.messageId, "mid", "Draft attachment part is not exact")
                        throw NullPointerException()
                    }
                    val data =
                        try {
                            val resolver = store.resolver
                            // Attachment bytes are read through the part's own id under
                            // Part.CONTENT_URI, not through the per-message part URI used for the
                            // query.
                            val dataUri = ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, part.id)
                            PartReader.readBytes(resolver, dataUri)
                        } catch (exception: SizeLimitExceededException) {
                            MessagingUtils.failMalformed(
                                store,
                                messageId,
                                "_data",
                                "Draft attachment exceeds the exact 8 MiB bound",
                            )
                            throw NullPointerException()
                        }
                    val attachment = DraftAttachment(mediaType, data)
                    val problem = AttachmentRules.validate(attachment)
                    if (problem != null) {
                        MessagingUtils.failMalformed(store, messageId, "_data", problem.violation.message)
                        throw NullPointerException()
                    }
                    attachment
                }

            val staticSmil = AttachmentRules.smil(existingAttachments)
            verifyTextPart(
                store,
                smil,
                -1,
                "application/smil",
                "smil.xml",
                "<smil>",
                "smil.xml",
                staticSmil,
            )
            // The SMIL is generated here, not read from the provider, so a failure to encode it is
            // an IllegalStateException instead of a malformed draft.
            val smilSize = utf8ByteCount(staticSmil) ?: throw IllegalStateException("Static SMIL must be valid UTF-8")
            val textSize = utf8ByteCount(textBody)
            if (textSize == null) {
                MessagingUtils.failMalformed(store, messageId, "text", "Text body is malformed")
                throw NullPointerException()
            }
            val attachmentSize = existingAttachments.sumOf { it.bytes.size.toLong() }
            // The total is summed as Long and must not exceed 8388608 bytes (8 × 1024 × 1024). For
            // example, 300 bytes of SMIL, 5 of text and 1000 of attachments give 1305.
            // buildDraftMessage then requires m_size to equal this total.
            val totalSize = smilSize.toLong() + textSize + attachmentSize
            if (totalSize > 8388608L) {
                MessagingUtils.failMalformed(store, messageId, "m_size", "Draft payload exceeds the exact 8 MiB bound")
                throw NullPointerException()
            }
            return ExactDraftContent(textBody, totalSize, existingAttachments)
        }
    }
}
