/*
 * Stages callback records for outgoing messages in a SharedPreferences-backed store and hands out
 * request codes for them. Each of the two public constructors fixes one mode, and the instance
 * does its work when invoked. Mode 0 acknowledges an outgoing-message callback that is already
 * registered. Mode 1 registers a new one or returns the existing code. Both paths read the record
 * under a key derived from the request token, check operation, owner and outgoing correlation
 * against it, and write back with a synchronous commit. A failed commit becomes a result rather
 * than an exception.
 */
package mms.staging

import kotlin.math.max

/**
 * Preference key holding the next request code to try; it is written in the same commit as each
 * new record.
 */
private const val NEXT_REQUEST_CODE_KEY = "next_request_code"
/**
 * Registration is refused once the store holds this many records.
 */
private const val MAX_MMS_CALLBACK_RECORDS = 256
/**
 * One more than the record cap: with at most 255 codes in use, 257 distinct consecutive candidates
 * always include a free one.
 */
private const val REQUEST_CODE_ATTEMPTS = 257

class PendingRequestAction private constructor(
    val mode: Int,
    val store: SharedPrefsCallbackStore,
    val request: CallbackIdentity,
    val outgoingCorrelation: CorrelationId,
) : () -> Any {

    // Acknowledges an outgoing message callback that is already registered.
    constructor(
        request: CallbackIdentity,
        store: SharedPrefsCallbackStore,
        outgoingCorrelation: CorrelationId,
    ) : this(0, store, request, outgoingCorrelation)

    // Registers a new callback request code (or returns the existing one).
    constructor(
        store: SharedPrefsCallbackStore,
        request: CallbackIdentity,
        outgoingCorrelation: CorrelationId,
    ) : this(1, store, request, outgoingCorrelation)

    /**
     * Returns a CallbackAction; mode 0 runs acknowledge, and any other mode runs register.
     */
    override fun invoke(): Any =
        if (mode == 0) {
            acknowledge()
        } else {
            register()
        }

    private fun acknowledge(): CallbackAction {
        // Only outgoing-message requests can be acknowledged, and this is checked before any store
        // access.
        if (request.operation != CallbackOperation.OUTGOING_MESSAGE) {
            return CallbackAction.Mismatch(
                OperationMismatch(
                    expected = CallbackOperation.OUTGOING_MESSAGE,
                    actual = request.operation,
                ),
            )
        }

        val key = SharedPrefsCallbackStore.recordKey(request.token)
        val rawRecords = store.prefs
        // A missing entry is NotFound unless the store reports corruption for this token, in which
        // case a corrupt record is reported.
        val raw = rawRecords.all[key] ?: return when {
            store.hasCorruption(request.token) ->
                CallbackAction.CandidateInfo(CorruptRecord(request.token))
            else -> CallbackAction.NotFound
        }
        // A stored value that is not a string, or a string that lookupRecord cannot parse for this
        // token, is treated as corrupt.
        val encoded = raw as? String
            ?: return CallbackAction.CandidateInfo(CorruptRecord(request.token))
        val parsed = SharedPrefsCallbackStore.lookupRecord(encoded, request.token)
            ?: return CallbackAction.CandidateInfo(CorruptRecord(request.token))

        // Stored operation, owner and correlation must all match the request, checked in that
        // order, and the first difference decides which mismatch is reported.
        if (parsed.identity.operation != request.operation) {
            return CallbackAction.Mismatch(
                OperationMismatch(
                    expected = parsed.identity.operation,
                    actual = request.operation,
                ),
            )
        }
        if (parsed.identity.owner != request.owner) {
            return CallbackAction.Mismatch(OwnerMismatch(parsed.identity.owner, request.owner))
        }
        if (parsed.outgoingCorrelation != outgoingCorrelation) {
            return CallbackAction.Mismatch(CorrelationMismatch)
        }

        // Only an expected record can be acknowledged; any other parsed record, such as a terminal
        // one, yields a SameKey mismatch.
        val expected = parsed as? ExpectedRecord ?: return CallbackAction.Mismatch(SameKey)
        // The record is rewritten unchanged except for its timestamp, clamped to at least 1, so a
        // clock reading of 0 or less still stores a positive time.
        val released = ExpectedRecord(
            identity = expected.identity,
            requestCode = expected.requestCode,
            updatedAtMillis = max(1L, store.clock()),
            outgoingCorrelation = expected.outgoingCorrelation,
        )
        // commit writes synchronously and returns false on failure, which is reported as a refresh
        // failure instead of an acknowledgement.
        if (!rawRecords.edit().putString(key, serializeRecord(released)).commit()) {
            return CallbackAction.CandidateInfo(UriPartSource(StoreAction.REFRESH))
        }
        return CallbackAction.Acknowledged(expected.requestCode)
    }

    private fun register(): CallbackAction {
        // Pruning with the current clock runs before any lookup, so the scan below sees the pruned
        // store; a prune failure stops registration.
        when (val result = store.prune(store.clock())) {
            is PruneFailed -> return CallbackAction.LoadResultFailed(result.reason)
            is PruneSucceeded -> Unit
        }

        val key = SharedPrefsCallbackStore.recordKey(request.token)
        val rawRecords = store.prefs
        val raw = rawRecords.all[key]
        if (raw == null && store.hasCorruption(request.token)) {
            return CallbackAction.LoadResultFailed(CorruptRecord(request.token))
        }

        // A present entry that fails to parse is corrupt, as distinct from an absent entry that
        // simply has no record.
        val shouldReleaseExisting = raw != null
        val existing: ParsedRecord? = raw?.let {
            val encoded = it as? String
            encoded?.let { value -> SharedPrefsCallbackStore.lookupRecord(value, request.token) }
        }
        if (shouldReleaseExisting && existing == null) {
            return CallbackAction.LoadResultFailed(CorruptRecord(request.token))
        }
        if (existing != null) {
            if (existing.identity.operation != request.operation) {
                return CallbackAction.RejectionReason(
                    reason = OperationMismatch(
                        expected = existing.identity.operation,
                        actual = request.operation,
                    ),
                )
            }
            if (existing.identity.owner != request.owner) {
                return CallbackAction.RejectionReason(
                    reason = OwnerMismatch(existing.identity.owner, request.owner),
                )
            }
            if (existing.outgoingCorrelation != outgoingCorrelation) {
                return CallbackAction.RejectionReason(
                    reason = CorrelationMismatch,
                )
            }
            // Registering the same request again returns the code already leased, with duplicate
            // set, while a terminal record under the key is rejected.
            return when (existing) {
                is ExpectedRecord -> CallbackAction.LeaseTicket(
                    requestCode = existing.requestCode,
                    duplicate = true,
                )
                is TerminalRecord -> CallbackAction.RejectionReason(
                    reason = SameKey,
                )
            }
        }

        val records = when (val scan = store.scanRecords()) {
            is LoadFailed -> return CallbackAction.LoadResultFailed(scan.reason)
            is LoadSucceeded -> scan.records
        }
        // Example: with 256 records stored, the request is rejected even though this token has no
        // record yet.
        if (records.size >= MAX_MMS_CALLBACK_RECORDS) {
            return CallbackAction.RejectionReason(
                reason = CapacityExceeded,
            )
        }

        // The stored counter is used only if it is a positive Int; a missing, non-Int or
        // non-positive value restarts the search at 1.
        val used = records.mapTo(linkedSetOf(), ParsedRecord::requestCode)
        var candidate = rawRecords.all[NEXT_REQUEST_CODE_KEY]
            .let { it as? Int }
            ?.takeIf { it > 0 }
            ?: 1
        repeat(REQUEST_CODE_ATTEMPTS) {
            if (candidate !in used) {
                val record = ExpectedRecord(
                    identity = request,
                    requestCode = candidate,
                    updatedAtMillis = store.clock(),
                    outgoingCorrelation = outgoingCorrelation,
                )
                // Codes wrap from Int.MAX_VALUE to 1, so 0 and negative values are never issued; a
                // candidate of 2147483647 stores 1 as the next code.
                val nextCode = if (candidate == Int.MAX_VALUE) 1 else candidate + 1
                // The record and the advanced counter are put through one editor and committed
                // together.
                val committed = rawRecords.edit()
                    .putString(key, serializeRecord(record))
                    .putInt(NEXT_REQUEST_CODE_KEY, nextCode)
                    .commit()
                if (!committed) return CallbackAction.LoadResultFailed(
                    UriPartSource(StoreAction.REGISTER),
                )
                return CallbackAction.LeaseTicket(
                    requestCode = candidate,
                    duplicate = false,
                )
            }
            // A used code advances the candidate by the same wrap rule before the next attempt.
            candidate = if (candidate == Int.MAX_VALUE) 1 else candidate + 1
        }
        throw IllegalStateException("No MMS callback request code is available")
    }
}
