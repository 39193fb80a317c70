/*
 * Keeps each incoming MMS as a JSON record in private shared preferences and moves it through a
 * state machine. acceptPush turns a pushed notification into a PREPARED record plus an inbox
 * placeholder row; process runs the step for the stored state. downloadMessage and
 * sendPendingResponses commit a DISPATCHED state before calling SmsManager, and the platform's
 * answer comes back through handleTransportCallback to handleDownloadCallback or
 * handleProtocolCallback. Every write after the first goes through commit, which refuses a stale
 * revision, so each step must work from the record it just loaded or was handed. Failures raise a
 * backoff step and queue a wait until the step limit, then park the operation.
 */
package app.mms

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import android.util.Log
import access.Active
import app.mms3.DecodeFailure
import app.mms3.DecodeSuccess
import app.messaging2.MessageHandler
import app.mms2.MmsStore
import app.mms3.MmsTransactionId
import app.notification.helpers.MmsNotificationBuilder
import app.mms4.MmsPart
import app.mms4.MmsUtils
import app.mms4.MultipartPdu
import app.mms4.NotificationInd
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Vector
import kotlin.coroutines.coroutineContext
import mms.staging.CallbackOperation
import mms.staging.CallbackOwner
import mms.staging.DraftComposerState
import mms.staging.ErrorOutcome
import mms.staging.MmsSendResult
import mms.staging.PlatformCode
import mms.staging.SuccessOutcome
import mms.staging.HexSupport
import mms.staging.KnownSubscription
import mms.staging.NoSubscription
import mms.staging.WapPushRead
import mms.staging.MmsStagingStore
import mms.staging.MmsTransportCallbackIdentity
import mms.staging.MmsTransportCallbackOutcome
import mms.staging.ParsedMmsTransportCallback
import mms.staging.OperationToken
import mms.staging.SimSubscription
import mms.staging.StagedMmsPdu
import mms.staging.StagingKind
import mms.staging.WapPushCodec
import org.json.JSONException
import org.json.JSONObject

/**
 * The incoming MMS engine. An M-Notification.ind becomes an operation (keyed by a token derived from
 * its identity, so a repeated push finds the stored one) and a placeholder row; each step then moves
 * the operation on: download into a staged destination, parse the M-Retrieve.conf and write it into
 * the provider, send the M-NotifyResp.ind, complete. Failures retry with backoff until the steps run
 * out or the notification expires, then wait for a manual retry. Every record written passes
 * OperationValidator.
 */
internal object DispositionState {
    private const val TAG = "IncomingMms"
    private const val RECORD_PREFIX = "record_"
    /**
     * Failures at steps 0 to 4 wait BACKOFF_MILLIS[step] and retry; a failure found at step 5 ends
     * the retries, so a download or a response gets six attempts in all.
     */
    const val MAX_BACKOFF_STEP = 5
    /**
     * acceptPush checks this limit before writing a new record; records that fail to parse are not
     * counted.
     */
    const val MAX_OPERATIONS = 256

    /** The wait before attempt n + 1 after n failures. */
    private val BACKOFF_MILLIS = longArrayOf(60_000L, 300_000L, 900_000L, 3_600_000L, 10_800_000L)
    /**
     * Guards the preference reads and writes, so a revision check and the write after it cannot
     * interleave with another commit in this process.
     */
    private val lock = Any()
    private val random = SecureRandom()

    /**
     * All records live in one preferences file under keys RECORD_PREFIX + token; loadAll reads
     * every key in it.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("incoming_mms_operations", Context.MODE_PRIVATE)

    /** SHA-256 over the transaction id, content location and subscription: 64 hex characters. */
    fun stableToken(identity: IncomingMmsNotificationIdentity): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(identity.notificationTransactionId.rawBytes)
        // The zero bytes keep different splits apart: transaction id "ab" with location "c" and id
        // "a" with location "bc" would otherwise hash the same bytes.
        digest.update(0)
        digest.update(identity.contentLocation.toByteArray(StandardCharsets.UTF_8))
        digest.update(0)
        digest.update(identity.subscriptionId.toString().toByteArray(StandardCharsets.UTF_8))
        // The same notification on the same subscription always yields the same token, which is
        // how a repeated push finds its stored record.
        return hex(digest.digest())
    }

    private fun hex(bytes: ByteArray): String = buildString(bytes.size * 2) {
        for (byte in bytes) {
            // Two characters per byte, high nibble first: byte 0x3C gives HexDigits[3] then
            // HexDigits[12].
            append(HexSupport.HexDigits[(byte.toInt() and 0xff) ushr 4])
            append(HexSupport.HexDigits[byte.toInt() and 0xf])
        }
    }

    /**
     * 16 random bytes make a 32-character token; a download dispatch replaces it with the staging
     * token.
     */
    private fun newAttemptToken(): String = ByteArray(16).also(random::nextBytes).let(::hex)

    // --- Records --------------------------------------------------------------------------

    fun formatOperationRecord(operation: MmsOperation): String {
        // URL-safe Base64 without padding for the raw transaction ids; the parser's URL decoder
        // reads it back.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        fun attempt(value: IncomingMmsAttempt?) = value?.let {
            JSONObject().put("token", it.token.value).put("step", it.backoffStep).put("created", it.createdAtMillis)
        }
        // Key names do not all match the field names (updatedAtMillis under "created",
        // retryNotBeforeMillis under "updated", expiryMillis under "retryAt"), and
        // parseOperationRecord reads the same keys, so both must change together; putOpt leaves
        // nulls out, and the parser reads a missing key as null.
        return JSONObject()
            .put("token", operation.token)
            .put("placeholder", operation.placeholderMessageId)
            .put("thread", operation.threadId)
            .put("tx", encoder.encodeToString(operation.identity.notificationTransactionId.rawBytes))
            .put("location", operation.identity.contentLocation)
            .put("sub", operation.identity.subscriptionId)
            .put("mode", operation.downloadMode.name)
            .put("download", attempt(operation.contentLocation))
            .put("state", operation.state.name)
            .put("revision", operation.revision)
            .put("created", operation.updatedAtMillis)
            .put("updated", operation.retryNotBeforeMillis)
            .putOpt("retrieved", operation.retrievedMessageId)
            .putOpt("retrieveTx", operation.payload?.let { encoder.encodeToString(it.rawBytes) })
            .putOpt("policy", operation.deliveryStatus?.name)
            .putOpt("response", attempt(operation.responseLocator))
            .putOpt("retryAt", operation.expiryMillis)
            .putOpt("failure", when (val failure = operation.failure) {
                is PlatformFailure2 ->
                    JSONObject().put("code", failure.code.name).put("raw", failure.rawResultCode).putOpt("http", failure.httpStatusCode)
                is LocalFailure -> JSONObject().put("local", failure.kind.name)
                else -> null
            })
            .putOpt("delivery", (operation.processingStage as? ProtocolDelivery)?.name)
            .put("notified", operation.autoDownload)
            .put("statusHandled", operation.manualRetry)
            .put("manualCleanup", operation.deferred)
            .toString()
    }

    /** Null for text that is not a record or a record that breaks a rule of OperationValidator. */
    fun parseOperationRecord(text: String): MmsOperation? = try {
        val json = JSONObject(text)
        val decoder = Base64.getUrlDecoder()
        fun attempt(value: JSONObject?) = value?.let {
            IncomingMmsAttempt(OperationToken(it.getString("token")), it.getInt("step"), it.getLong("created"))
        }
        // The token must be 64 characters from HexSupport.HexDigits, the shape stableToken
        // produces, or the whole record is null; operationStage and attemptCount are not stored
        // and always come back as null and 0.
        val operation = MmsOperation(
            token = json.getString("token").takeIf { it.length == 64 && it.all(HexSupport.HexDigits::contains) }
                ?: return null,
            placeholderMessageId = json.getLong("placeholder"),
            threadId = json.getLong("thread"),
            identity = IncomingMmsNotificationIdentity(
                MmsTransactionId(decoder.decode(json.getString("tx"))),
                json.getString("location"),
                json.getInt("sub"),
            ),
            downloadMode = DownloadMode.valueOf(json.getString("mode")),
            contentLocation = attempt(json.getJSONObject("download"))!!,
            state = IncomingMmsState.valueOf(json.getString("state")),
            revision = json.getLong("revision"),
            updatedAtMillis = json.getLong("created"),
            retryNotBeforeMillis = json.getLong("updated"),
            retrievedMessageId = if (json.has("retrieved")) json.getLong("retrieved") else null,
            payload = if (json.has("retrieveTx")) MmsTransactionId(decoder.decode(json.getString("retrieveTx"))) else null,
            deliveryStatus = if (json.has("policy")) DeliveryStatus.valueOf(json.getString("policy")) else null,
            responseLocator = attempt(json.optJSONObject("response")),
            expiryMillis = if (json.has("retryAt")) json.getLong("retryAt") else null,
            failure = json.optJSONObject("failure")?.let {
                // A failure object with a "local" key is a LocalFailure; any other is read as a
                // platform failure and must then carry "code" and "raw".
                if (it.has("local")) LocalFailure(LocalFailureKind.valueOf(it.getString("local")))
                else PlatformFailure2(
                    PlatformCode.valueOf(it.getString("code")),
                    it.getInt("raw"),
                    if (it.has("http")) it.getInt("http") else null,
                )
            },
            processingStage = if (json.has("delivery")) ProtocolDelivery.valueOf(json.getString("delivery")) else null,
            operationStage = null,
            attemptCount = 0,
            autoDownload = json.getBoolean("notified"),
            manualRetry = json.getBoolean("statusHandled"),
            deferred = json.getBoolean("manualCleanup"),
        )
        // A record that parses but breaks an OperationValidator rule is dropped as if unreadable.
        operation.takeIf { OperationValidator.validateOperation(it) == null }
    } catch (e: JSONException) {
        // Missing keys and values of the wrong type throw JSONException.
        null
    } catch (e: IllegalArgumentException) {
        // Unknown enum names from valueOf and bad Base64 throw IllegalArgumentException; like JSON
        // errors, they make the record read as absent.
        null
    }

    /**
     * Null when no record is stored for the token or the stored text does not parse.
     */
    fun load(context: Context, token: String): MmsOperation? = synchronized(lock) {
        prefs(context).getString(RECORD_PREFIX + token, null)?.let(::parseOperationRecord)
    }

    /**
     * Keys without RECORD_PREFIX and records that do not parse are left out, so the list can be
     * shorter than what is stored.
     */
    fun loadAll(context: Context): List<MmsOperation> = synchronized(lock) {
        prefs(context).all.mapNotNull { (key, value) ->
            if (key.startsWith(RECORD_PREFIX)) (value as? String)?.let(::parseOperationRecord) else null
        }
    }

    /** The operation whose download or response attempt carries this token. */
    fun findByAttemptToken(context: Context, attemptToken: String): MmsOperation? =
        loadAll(context).firstOrNull {
            // Matches either the download attempt or the response attempt; the first match wins,
            // in whatever order the preferences map yields its entries.
            it.contentLocation.token.value == attemptToken || it.responseLocator?.token?.value == attemptToken
        }

    /**
     * Writes the next revision of [operation] if the stored one still has [expectedRevision]; a
     * record that breaks a rule is refused with the rule.
     */
    fun commit(context: Context, expectedRevision: Long, operation: MmsOperation): MmsOperation {
        // The stored revision is always one past the expected one; the revision on the passed
        // operation is ignored.
        val next = operation.copy(revision = expectedRevision + 1)
        // Validation runs before the lock, so an invalid record throws without touching storage.
        OperationValidator.validateOperation(next)?.let {
            throw IllegalStateException("Invalid incoming MMS record: ${it.field} ${it.detail}")
        }
        synchronized(lock) {
            val stored = prefs(context).getString(RECORD_PREFIX + operation.token, null)?.let(::parseOperationRecord)
            // A missing record fails too, since its revision reads as null: commit only updates,
            // and acceptPush writes revision 0 itself. Example: a record at revision 3 committed
            // with expectedRevision 3 is stored as 4; another writer still holding 3 then throws
            // here.
            check(stored?.revision == expectedRevision) { "Incoming MMS operation changed concurrently" }
            // SharedPreferences commit() writes synchronously; a false result becomes an
            // IllegalStateException.
            check(prefs(context).edit().putString(RECORD_PREFIX + operation.token, formatOperationRecord(next)).commit()) {
                "Could not store incoming MMS operation"
            }
        }
        // Callers hand this returned copy to the next commit, since its revision is the stored
        // one.
        return next
    }

    // --- Accepting a push -----------------------------------------------------------------

    /**
     * Decodes the pushed PDU: an M-Notification.ind becomes a new operation, or the stored one for a
     * repeated push; anything else is Ignored.
     */
    fun acceptPush(context: Context, pdu: ByteArray, subscriptionId: Int, now: Long): PushOutcome {
        // A decode failure is Malformed; a decoded PDU of any other type is Ignored with its class
        // name.
        val notification = when (val decoded = MmsUtils.decodePdu(pdu, true)) {
            is DecodeFailure -> return PushOutcome.Malformed(decoded.error.toString())
            is DecodeSuccess<*> -> decoded.value as? NotificationInd
                ?: return PushOutcome.Ignored(decoded.value?.javaClass?.simpleName)
        }
        val headers = notification.headers
        // 0x98 Transaction-ID, 0x83 Content-Location, 0x88 Expiry, 0x8E Message-Size, 0x89 From.
        val identity = IncomingMmsNotificationIdentity(
            MmsTransactionId(headers.getByteArrayHeader(0x98)!!),
            String(headers.getByteArrayHeader(0x83)!!, StandardCharsets.ISO_8859_1),
            subscriptionId,
        )
        val token = stableToken(identity)
        // The duplicate check, the count and the write all run under one lock, so two deliveries
        // of the same push cannot both create a record; load and loadAll take the same lock again,
        // which JVM monitors allow.
        synchronized(lock) {
            // Completed operations past their retention are pruned first, so they count neither as
            // a repeat of this push nor toward the limit.
            val journal = AppComponents.initialize(context).sendAcceptance
            (journal.prune(now, false) as? FailedResult3)?.let { return PushOutcome.NotStored(it.reason) }
            // A repeat returns the stored operation and writes no second placeholder.
            load(context, token)?.let { return PushOutcome.Duplicate(it) }
            // At most MAX_OPERATIONS are kept; a full journal is pruned forcibly once before refusing.
            if (loadAll(context).size >= MAX_OPERATIONS) {
                (journal.prune(now, true) as? FailedResult3)?.let { return PushOutcome.NotStored(it.reason) }
                // Example: with 256 records stored, a forced prune that frees none gives
                // NotStored(CapacityReached); freeing one lets the push through.
                if (loadAll(context).size >= MAX_OPERATIONS) return PushOutcome.NotStored(CapacityReached)
            }
            // The sender text up to "/TYPE=": "12345/TYPE=PLMN" becomes "12345".
            val from = headers.getHeaderField(0x89)?.let { String(it.textBytes(), StandardCharsets.UTF_8) }
                ?.substringBefore("/TYPE=")
            // With no sender the thread stays 0; persistRetrieveConf resolves one later only if
            // the retrieved message names a sender.
            val threadId = if (from.isNullOrEmpty()) 0L else Telephony.Threads.getOrCreateThreadId(context, from)
            // The parser has made a relative expiry absolute (seconds).
            val expirySeconds = headers.getLongHeader(0x88)
            // Placeholder inbox row carrying the notification's details until the retrieved
            // message replaces it.
            val row = ContentValues().apply {
                put("thread_id", threadId)
                // The provider's date is in seconds: now 5_000 ms is stored as 5.
                put("date", now / 1000)
                put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
                put("m_type", 130)
                put("read", 0)
                put("seen", 0)
                put("ct_l", identity.contentLocation)
                put("tr_id", identity.notificationTransactionId.decodeText())
                put("exp", expirySeconds)
                put("m_size", headers.getLongHeader(0x8E))
                put("sub_id", subscriptionId)
            }
            // If the insert returns null nothing is stored, so a later repeat of the push is
            // treated as new.
            val placeholder = context.contentResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, row)
                ?: return PushOutcome.Malformed("placeholder row not written")
            // The inserted row's id is the last path segment of the returned uri.
            val messageId = placeholder.lastPathSegment!!.toLong()
            from?.let { writeAddress(context, messageId, it, 137) }
            // A new operation starts PREPARED at revision 0 with backoff step 0 and no failure,
            // response attempt or retry time.
            val operation = MmsOperation(
                token = token,
                placeholderMessageId = messageId,
                threadId = threadId,
                identity = identity,
                downloadMode = DownloadMode.AUTO,
                contentLocation = IncomingMmsAttempt(OperationToken(newAttemptToken()), 0, now),
                state = IncomingMmsState.PREPARED,
                revision = 0L,
                updatedAtMillis = now,
                retryNotBeforeMillis = now,
                retrievedMessageId = null,
                payload = null,
                deliveryStatus = null,
                responseLocator = null,
                expiryMillis = null,
                failure = null,
                processingStage = null,
                operationStage = null,
                attemptCount = 0,
                autoDownload = false,
                manualRetry = false,
                deferred = false,
            )
            // Written directly rather than through commit, which needs an existing record; a false
            // commit() throws IllegalStateException.
            check(prefs(context).edit().putString(RECORD_PREFIX + token, formatOperationRecord(operation)).commit())
            return PushOutcome.Accepted(operation)
        }
    }

    /**
     * What IncomingMmsReceiver does with a push it read: a valid M-Notification.ind is stored and its
     * first step queued; a repeated push finds its stored operation and queues nothing.
     */
    fun receivePush(context: Context, push: WapPushRead, now: Long): PushOutcome {
        val read = when (push) {
            is WapPushRead.Read -> push
            is WapPushRead.Rejected -> return PushOutcome.Malformed(push.reason.name)
            is WapPushRead.Failed -> return PushOutcome.Malformed(push.cause.toString())
        }
        val subscriptionId = when (val subscription = read.subscription) {
            is KnownSubscription -> subscription.subscriptionId
            // A push with no subscription is attributed to the default SMS subscription, and that
            // id then enters its token.
            NoSubscription -> SubscriptionManager.getDefaultSmsSubscriptionId()
            else -> return PushOutcome.Malformed(subscription.toString())
        }
        val outcome = acceptPush(context, read.pdu, subscriptionId, now)
        // Only an accepted push queues a step; Duplicate and every other outcome queue nothing.
        if (outcome is PushOutcome.Accepted) IncomingMmsScheduler.enqueueStep(context, outcome.operation.token)
        return outcome
    }

    /**
     * One address row for the message; the type comes from the caller (137 for the sender, 151 for
     * recipients) and the charset column is fixed.
     */
    private fun writeAddress(context: Context, messageId: Long, address: String, type: Int) {
        context.contentResolver.insert(
            Telephony.Mms.Addr.getAddrUriForMessage(messageId.toString()),
            ContentValues().apply {
                put("address", address)
                put("type", type)
                put("charset", 106)
            },
        )
    }

    // --- Steps ----------------------------------------------------------------------------

    /** Runs the step the operation's state calls for. */
    suspend fun process(context: Context, token: String, now: Long = System.currentTimeMillis()): MmsOperation? {
        // Null when the token has no readable record.
        val operation = load(context, token) ?: return null
        // Access is checked after loading: without messaging access the step pauses, leaving the
        // operation as it is for a later step or the recovery sweep.
        val access = AppComponents.initialize(context).accessState.state()
        if (access != Active) {
            Log.i(TAG, "Incoming MMS ${operation.token.take(8)} paused for access: $access")
            return operation
        }
        return when (operation.state) {
            IncomingMmsState.PREPARED -> downloadMessage(context, operation, now)
            // In a retryable state expiryMillis holds the retry time: before it the wait is queued
            // again, at or after it the step runs. Example: retry at 60_000 with now 59_000
            // re-queues; now 60_000 downloads.
            IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE ->
                if (now < operation.expiryMillis!!) scheduleNextAttempt(context, operation)
                else downloadMessage(context, operation, now)
            IncomingMmsState.RETRIEVE_PROCESSING -> processRetrieveConf(context, operation, now)
            IncomingMmsState.PROTOCOL_RESPONSE_PENDING -> sendPendingResponses(context, operation, now)
            IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE ->
                if (now < operation.expiryMillis!!) scheduleNextAttempt(context, operation)
                else sendPendingResponses(context, operation, now)
            // Waiting for a platform callback, a manual retry, or done.
            IncomingMmsState.CALLBACK_REGISTERED,
            IncomingMmsState.DOWNLOAD_DISPATCHING,
            IncomingMmsState.DOWNLOAD_DISPATCHED,
            IncomingMmsState.PROTOCOL_RESPONSE_PREPARED,
            IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHING,
            IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
            IncomingMmsState.AWAITING_MANUAL_RETRY,
            IncomingMmsState.COMPLETE,
            -> operation
        }
    }

    /** The placeholder row's expiry (seconds), or null when the row is gone or has none. */
    fun lookupProviderRow(context: Context, operation: MmsOperation): Long? =
        context.contentResolver.query(
            Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, operation.placeholderMessageId.toString()),
            arrayOf("exp"), null, null, null,
        )?.use { cursor -> if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null }

    private fun isExpired(context: Context, operation: MmsOperation, now: Long): Boolean {
        // A missing row or missing expiry counts as not expired.
        val expirySeconds = lookupProviderRow(context, operation) ?: return false
        // Expiry is in seconds and now in milliseconds: exp 100 is expired from now 100_000 on; 0
        // or less never expires.
        return expirySeconds > 0 && expirySeconds * 1000 <= now
    }

    /**
     * Stages a download destination and asks the platform to download into it; the platform's
     * answer comes back through the transport callback (handleDownloadCallback).
     */
    fun downloadMessage(context: Context, operation: MmsOperation, now: Long): MmsOperation {
        // An expired notification skips the download; handleFailure then parks it for a manual
        // retry.
        if (isExpired(context, operation, now)) {
            return handleFailure(context, operation, LocalFailure(LocalFailureKind.EXPIRED), now)
        }
        val store = MmsStagingStore(context)
        val stagingToken = store.allocateToken()
        val uri = WapPushCodec.buildStagingUri(context, StagingKind.DOWNLOAD_DESTINATION, stagingToken)
        // A retry keeps its backoff step; any other download starts at 0.
        val step = if (operation.state == IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE) operation.contentLocation.backoffStep else 0
        // Committed before the platform call, so a callback that arrives at once already finds
        // DOWNLOAD_DISPATCHED; the staging token doubles as the attempt token that callbacks are
        // matched on.
        val dispatched = commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.DOWNLOAD_DISPATCHED,
                contentLocation = IncomingMmsAttempt(OperationToken(stagingToken), step, now),
                retryNotBeforeMillis = maxOf(now, operation.updatedAtMillis),
                expiryMillis = null,
            ),
        )
        val callback = callbackIntent(context, CallbackOwner.INBOX, CallbackOperation.INCOMING_DOWNLOAD, stagingToken)
        try {
            smsManager(operation.identity.subscriptionId)
                .downloadMultimediaMessage(context, operation.identity.contentLocation, uri, null, callback)
        } catch (e: RuntimeException) {
            // When the platform throws, the staged destination is deleted and the failure is
            // recorded against the committed copy, whose revision is current.
            store.deleteStaged(StagedMmsPdu(stagingToken, StagingKind.DOWNLOAD_DESTINATION, uri))
            return handleFailure(context, dispatched, LocalFailure(LocalFailureKind.DISPATCH_FAILED), now)
        }
        return dispatched
    }

    /**
     * The request code is the token's hash; the intent is immutable and one-shot, and carries
     * owner, token and operation so the callback can be routed back.
     */
    private fun callbackIntent(context: Context, owner: CallbackOwner, operation: CallbackOperation, token: String): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            token.hashCode(),
            WapPushCodec.buildCallbackIntent(context, MmsTransportCallbackIdentity(owner, token, operation)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT,
        )

    /** The push's subscription's manager, or the platform's default one when the push named none. */
    @Suppress("DEPRECATION")
    private fun smsManager(subscriptionId: Int): SmsManager =
        if (SubscriptionManager.isValidSubscriptionId(subscriptionId)) SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
        else SmsManager.getDefault()

    /**
     * A transport callback for an incoming operation (MmsTransportCallbackProcessor hands over the
     * ones that are not OUTGOING_MESSAGE): the download's or the response's result.
     */
    fun handleTransportCallback(context: Context, callback: ParsedMmsTransportCallback, now: Long): MmsOperation? {
        // Turns the callback's raw result code, HTTP status and evidence into a send result; the
        // operation kind then picks the handler.
        val result = MmsTransportCallbackOutcome(
            callback.identity,
            callback.rawResultCode,
            callback.httpStatusCode,
            now,
            callback.sendConfEvidence,
            callback.metadataIssue,
        ).toResult()
        return when (callback.identity.operation) {
            CallbackOperation.INCOMING_DOWNLOAD -> handleDownloadCallback(context, callback.identity.token, result, now)
            CallbackOperation.INCOMING_PROTOCOL_RESPONSE -> handleProtocolCallback(context, callback.identity.token, result, now)
            // Outgoing message callbacks are not handled here and yield null.
            CallbackOperation.OUTGOING_MESSAGE -> null
        }
    }

    /**
     * The platform finished the download for [attemptToken]: a success goes on to parsing, anything
     * else is a failure. A callback for an attempt that is no longer dispatched is ignored.
     */
    fun handleDownloadCallback(context: Context, attemptToken: String, result: MmsSendResult, now: Long): MmsOperation? {
        // Null when no stored operation has this attempt token.
        val operation = findByAttemptToken(context, attemptToken) ?: return null
        // A late or repeated callback, or one for an attempt a retry has replaced, returns the
        // record unchanged.
        if (operation.state != IncomingMmsState.DOWNLOAD_DISPATCHED || operation.contentLocation.token.value != attemptToken) {
            return operation
        }
        // Any ErrorOutcome counts as a download failure carrying its code, raw result and HTTP
        // status.
        if (result is ErrorOutcome) {
            return handleFailure(context, operation, PlatformFailure2(result.code, result.rawResultCode, result.httpStatusCode), now)
        }
        // Success only moves the state; parsing runs in the queued step, which finds the staged
        // file by this same attempt token.
        val retrieved = commit(
            context,
            operation.revision,
            operation.copy(state = IncomingMmsState.RETRIEVE_PROCESSING, retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis)),
        )
        IncomingMmsScheduler.enqueueStep(context, operation.token)
        return retrieved
    }

    /** Reads the staged M-Retrieve.conf, writes the message into the provider and moves to the response. */
    suspend fun processRetrieveConf(context: Context, operation: MmsOperation, now: Long): MmsOperation {
        val store = MmsStagingStore(context)
        val attemptToken = operation.contentLocation.token.value
        // The staged file is found again from the attempt token alone, the token downloadMessage
        // staged it under.
        val staged = StagedMmsPdu(
            attemptToken,
            StagingKind.DOWNLOAD_DESTINATION,
            WapPushCodec.buildStagingUri(context, StagingKind.DOWNLOAD_DESTINATION, attemptToken),
        )
        // Only a DraftComposerState yields bytes; its route is aborted after reading, even if
        // reading throws.
        val bytes = when (val state = store.stagedState(staged)) {
            is DraftComposerState -> try { state.file.readBytes() } finally { store.abort(state.route) }
            else -> null
        }
        // The staged file is deleted whether or not it was read, so a parse failure leads to a
        // fresh download on retry.
        store.deleteStaged(staged)
        // Missing bytes, a failed decode, a non-multipart PDU or a 0x8C header other than 0x84 all
        // become MALFORMED_RETRIEVE_CONF.
        val retrieveConf = bytes?.let { MmsUtils.decodePdu(it, true) }
            ?.let { (it as? DecodeSuccess<*>)?.value as? MultipartPdu }
            ?.takeIf { it.headers.getIntHeader(0x8C) == 0x84 }
            ?: return handleFailure(context, operation, LocalFailure(LocalFailureKind.MALFORMED_RETRIEVE_CONF), now)
        // If the row or a part cannot be written this throws before the commit, leaving the record
        // in RETRIEVE_PROCESSING.
        val messageId = persistRetrieveConf(context, operation, retrieveConf, now)
        // The stored message, read back as the timeline reads it, is what the notification shows.
        MmsStore(context).loadMessage(messageId)?.let { message ->
            MmsNotificationBuilder(message, MessageHandler(context), isGroup = message.addresses.size > 2)()
        }
        // The retrieved transaction id is kept only with 1 to 256 bytes and no zero byte;
        // otherwise payload stays null.
        val retrieveTx = retrieveConf.headers.getByteArrayHeader(0x98)?.takeIf { it.isNotEmpty() && it.size <= 256 && !it.contains(0) }
        // deliveryStatus is always AUTO_RETRIEVAL here, and any failure from earlier attempts is
        // cleared.
        val stored = commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.PROTOCOL_RESPONSE_PENDING,
                retrievedMessageId = messageId,
                payload = retrieveTx?.let(::MmsTransactionId),
                deliveryStatus = DeliveryStatus.AUTO_RETRIEVAL,
                retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
                failure = null,
                autoDownload = true,
            ),
        )
        IncomingMmsScheduler.enqueueStep(context, operation.token)
        return stored
    }

    /** Writes the retrieved message (row, parts, addresses) and drops the placeholder; returns its id. */
    private fun persistRetrieveConf(context: Context, operation: MmsOperation, pdu: MultipartPdu, now: Long): Long {
        val headers = pdu.headers
        // ISO-8859-1 maps each byte to one character, so raw header bytes survive unchanged.
        fun text(field: Int) = headers.getByteArrayHeader(field)?.let { String(it, StandardCharsets.ISO_8859_1) }
        val from = headers.getHeaderField(0x89)?.let { String(it.textBytes(), StandardCharsets.UTF_8) }?.substringBefore("/TYPE=")
        // A thread found at push time is kept; otherwise the retrieved sender picks or creates
        // one, and with no sender it stays 0.
        val threadId = if (operation.threadId > 0 || from.isNullOrEmpty()) operation.threadId
            else Telephony.Threads.getOrCreateThreadId(context, from)
        // The date header is in seconds; 0 or absent falls back to now in seconds.
        val date = headers.getLongHeader(0x85).takeIf { it > 0 } ?: (now / 1000)
        val subject = headers.getHeaderField(0x96)
        val row = ContentValues().apply {
            put("thread_id", threadId)
            put("date", date)
            put("msg_box", Telephony.Mms.MESSAGE_BOX_INBOX)
            put("m_type", 0x84)
            put("read", 0)
            put("seen", 0)
            put("m_id", text(0x8B))
            // Falls back to the notification's transaction id when the retrieved PDU carries none.
            put("tr_id", text(0x98) ?: operation.identity.notificationTransactionId.decodeText())
            put("ct_t", text(0x84))
            put("ct_l", operation.identity.contentLocation)
            put("v", headers.getIntHeader(0x8D))
            put("sub_id", operation.identity.subscriptionId)
            // The subject is decoded as UTF-8 and stored with its charset column set.
            subject?.let {
                put("sub", String(it.textBytes(), StandardCharsets.UTF_8))
                put("sub_cs", 106)
            }
        }
        val uri = context.contentResolver.insert(Telephony.Mms.Inbox.CONTENT_URI, row)
            ?: throw IllegalStateException("Retrieved MMS row not written")
        val messageId = uri.lastPathSegment!!.toLong()
        val partUri = Telephony.Mms.Part.getPartUriForMessage(messageId.toString())
        (pdu.body.parts as Vector<*>).forEachIndexed { index, value ->
            val part = value as MmsPart
            // A part without a content type is stored as application/octet-stream.
            val contentType = part.contentType?.let { String(it, StandardCharsets.US_ASCII) } ?: "application/octet-stream"
            val values = ContentValues().apply {
                // The SMIL part gets seq -1 and every other part its position in the body.
                put("seq", if (contentType == "application/smil") -1 else index)
                put("ct", contentType)
                (part.headers[0x97] as? ByteArray)?.let { put("name", String(it, StandardCharsets.ISO_8859_1)) }
                (part.headers[0x81] as? Int)?.let { put("chset", it) }
                part.contentId?.let { put("cid", String(it, StandardCharsets.ISO_8859_1)) }
                (part.headers[0x8E] as? ByteArray)?.let { put("cl", String(it, StandardCharsets.ISO_8859_1)) }
                // Plain text and SMIL go into the text column; every other part is written as data
                // through its own part uri below.
                if (contentType == "text/plain" || contentType == "application/smil") {
                    put("text", String(part.data ?: ByteArray(0), StandardCharsets.UTF_8))
                }
            }
            // A failed part insert throws, leaving the new message row and the placeholder both in
            // place.
            val inserted = context.contentResolver.insert(partUri, values) ?: throw IllegalStateException("MMS part not written")
            if (!values.containsKey("text")) {
                // A part with no data gets an empty file.
                context.contentResolver.openOutputStream(inserted)!!.use { it.write(part.data ?: ByteArray(0)) }
            }
        }
        from?.let { writeAddress(context, messageId, it, 137) }
        // Each recipient loses its "/TYPE=" suffix as the sender does.
        headers.getHeaderFields(0x97)?.forEach { to ->
            writeAddress(context, messageId, String(to.textBytes(), StandardCharsets.UTF_8).substringBefore("/TYPE="), 151)
        }
        // The placeholder is deleted only after the new row, parts and addresses are written.
        context.contentResolver.delete(
            Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, operation.placeholderMessageId.toString()), null, null,
        )
        return messageId
    }

    /**
     * Sends the M-NotifyResp.ind (X-Mms-Status retrieved) from a staged send source; its callback
     * completes the operation.
     */
    suspend fun sendPendingResponses(context: Context, operation: MmsOperation, now: Long): MmsOperation {
        val transactionId = operation.identity.notificationTransactionId.rawBytes
        // The response always carries the notification's transaction id, not the retrieved one,
        // with status 0x81.
        val pdu = buildNotifyResp(transactionId, 0x81)
        val store = MmsStagingStore(context)
        // The staging token becomes the response attempt token that handleProtocolCallback
        // matches.
        val stagingToken = store.stageSendPdu(pdu, SimSubscription(1, coroutineContext))
        val uri = WapPushCodec.buildStagingUri(context, StagingKind.SEND_SOURCE, stagingToken)
        // A retry keeps the response's backoff step; any other send starts at 0.
        val step = if (operation.state == IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE) operation.responseLocator?.backoffStep ?: 0 else 0
        // Committed before sending, since handleProtocolCallback accepts only
        // PROTOCOL_RESPONSE_DISPATCHED with this token.
        val dispatched = commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED,
                responseLocator = IncomingMmsAttempt(OperationToken(stagingToken), step, now),
                retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
                expiryMillis = null,
            ),
        )
        // handleTransportCallback routes by the operation (INCOMING_PROTOCOL_RESPONSE), not by the
        // owner.
        val callback = callbackIntent(context, CallbackOwner.OUTGOING_MESSAGE, CallbackOperation.INCOMING_PROTOCOL_RESPONSE, stagingToken)
        try {
            smsManager(operation.identity.subscriptionId).sendMultimediaMessage(context, uri, null, null, callback)
        } catch (e: RuntimeException) {
            // The platform refused the send: handled as a failed response, with its staged file.
            return handleProtocolCallback(context, stagingToken, ErrorOutcome(PlatformCode.UNSPECIFIED, SmsManager.MMS_ERROR_UNSPECIFIED, null), now) ?: dispatched
        }
        return dispatched
    }

    /** M-NotifyResp.ind: message type 0x83, the notification's transaction id, MMS 1.2, X-Mms-Status. */
    fun buildNotifyResp(transactionId: ByteArray, status: Int): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        // Example: transaction id bytes 0x41 0x42 give 8C 83 98 41 42 00 8D 92 95 and then the
        // status byte.
        out.write(0x8C); out.write(0x83)
        out.write(0x98)
        // A text string starting with an octet above 0x7F is quoted.
        if (transactionId.isNotEmpty() && (transactionId[0].toInt() and 0xff) > 0x7F) out.write(0x7F)
        // The id is written as a zero-terminated text string.
        out.write(transactionId); out.write(0)
        out.write(0x8D); out.write(0x92)
        out.write(0x95); out.write(status)
        return out.toByteArray()
    }

    /** The response was sent (or failed): complete, or retry it later. */
    fun handleProtocolCallback(context: Context, attemptToken: String, result: MmsSendResult, now: Long): MmsOperation? {
        val operation = findByAttemptToken(context, attemptToken) ?: return null
        // Stale or replaced attempts return the record unchanged and delete nothing.
        if (operation.state != IncomingMmsState.PROTOCOL_RESPONSE_DISPATCHED || operation.responseLocator?.token?.value != attemptToken) {
            return operation
        }
        // The staged source is deleted before the result is looked at, on success and failure
        // alike; a retry stages a new one.
        MmsStagingStore(context).deleteStaged(
            StagedMmsPdu(attemptToken, StagingKind.SEND_SOURCE, WapPushCodec.buildStagingUri(context, StagingKind.SEND_SOURCE, attemptToken)),
        )
        if (result == SuccessOutcome) {
            return finishOperation(context, operation, ProtocolDelivery.RESPONSE_SENT, now)
        }
        // responseLocator is non-null here, as the check above requires it.
        val step = operation.responseLocator.backoffStep
        if (step >= MAX_BACKOFF_STEP) {
            // The message is stored; a response that keeps failing is given up.
            return finishOperation(context, operation, ProtocolDelivery.RESPONSE_FAILED, now)
        }
        // Example: a first failure at step 0 retries after 60_000 ms and stores step 1; a failure
        // at step 4 waits 10_800_000 ms and stores 5.
        val retryAt = now + BACKOFF_MILLIS[step]
        // The retry time goes into expiryMillis, which process compares with now.
        val failed = commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.PROTOCOL_RESPONSE_FAILED_RETRYABLE,
                responseLocator = operation.responseLocator.copy(backoffStep = step + 1),
                expiryMillis = retryAt,
                retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
            ),
        )
        return scheduleNextAttempt(context, failed)
    }

    /**
     * Sets COMPLETE with how the response went, sets autoDownload and manualRetry true and clears
     * any retry time.
     */
    fun finishOperation(context: Context, operation: MmsOperation, delivery: ProtocolDelivery, now: Long): MmsOperation =
        commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.COMPLETE,
                processingStage = delivery,
                expiryMillis = null,
                autoDownload = true,
                manualRetry = true,
                retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
            ),
        ).also {
            // An open conversation read the download state when the retrieved row was written,
            // before the operation was COMPLETE: told again now, it reads the completed state.
            context.contentResolver.notifyChange(
                Uri.withAppendedPath(Telephony.Mms.CONTENT_URI, (it.retrievedMessageId ?: it.placeholderMessageId).toString()), null,
            )
        }

    /**
     * A download failed: retry after the backoff for this step, or, once the steps are used up or
     * the notification has expired, wait for a manual retry (MANUAL mode).
     */
    fun handleFailure(context: Context, operation: MmsOperation, failure: DownloadFailure, now: Long): MmsOperation {
        val step = operation.contentLocation.backoffStep
        // Parks the operation on an EXPIRED failure, at step 5, or once the placeholder's expiry
        // has passed, read again from the provider row.
        if (failure == LocalFailure(LocalFailureKind.EXPIRED) || step >= MAX_BACKOFF_STEP || isExpired(context, operation, now)) {
            Log.w(TAG, "Incoming MMS ${operation.token.take(8)} awaits a manual retry: $failure")
            // MANUAL mode with no retry time: process leaves AWAITING_MANUAL_RETRY untouched until
            // a manual retry.
            return commit(
                context,
                operation.revision,
                operation.copy(
                    state = IncomingMmsState.AWAITING_MANUAL_RETRY,
                    downloadMode = DownloadMode.MANUAL,
                    contentLocation = operation.contentLocation.withFinalBackoff(),
                    failure = failure,
                    expiryMillis = null,
                    retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
                ),
            )
        }
        // Example: a failure at step 2 waits 900_000 ms, stores step 3 and keeps the failure on
        // the record.
        val failed = commit(
            context,
            operation.revision,
            operation.copy(
                state = IncomingMmsState.DOWNLOAD_FAILED_RETRYABLE,
                contentLocation = operation.contentLocation.copy(backoffStep = step + 1),
                failure = failure,
                expiryMillis = now + BACKOFF_MILLIS[step],
                retryNotBeforeMillis = maxOf(now, operation.retryNotBeforeMillis),
            ),
        )
        return scheduleNextAttempt(context, failed)
    }

    /** Queues the wake-up for a retryable operation at its retry time. */
    fun scheduleNextAttempt(context: Context, operation: MmsOperation): MmsOperation {
        // Nothing is queued when the operation has no retry time.
        operation.expiryMillis?.let { IncomingMmsScheduler.enqueueWait(it, context, operation.token) }
        return operation
    }
}

/** How the protocol response of a completed operation went. */
internal enum class ProtocolDelivery : ProcessingStage {
    RESPONSE_SENT,
    RESPONSE_FAILED,
}

/** What became of a pushed PDU. */
internal sealed interface PushOutcome {
    data class Accepted(val operation: MmsOperation) : PushOutcome
    /**
     * Carries the stored record; nothing new was written.
     */
    data class Duplicate(val operation: MmsOperation) : PushOutcome
    data class Malformed(val reason: String) : PushOutcome
    /**
     * The decoded value's class name, null when the decoder gave no value.
     */
    data class Ignored(val pduType: String?) : PushOutcome
    /** The journal could not take it: full ([CapacityReached]) or failing. */
    data class NotStored(val reason: FailureReason) : PushOutcome
}

/** The journal holds DispositionState.MAX_OPERATIONS operations and none can be pruned. */
internal object CapacityReached : FailureReason {
    override fun toString(): String = "CapacityReached"
}
