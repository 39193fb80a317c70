/*
 * Drives each outgoing MMS operation through a journaled state machine: draft promotion, PDU
 * staging, callback registration, dispatch, waiting for the send callback, retry, provider
 * finalization, delivery-issue recording, cleanup and removal. process takes a striped lock for
 * the operation id. processLocked then reads the journal, applies any callback already in the
 * mailbox, pauses when readiness is not Ready, and calls the step handler chosen by the state's
 * ordinal. Each step advances the journal through a versioned mutation, and both MutationApplied
 * and MutationAlreadyApplied count as progress. Persisted callbacks enter through handleCallback,
 * which routes each one to its operation, rebuilds a missing operation, records an orphan, or
 * quarantines the callback.
 */
package app.draft

import android.content.Context
import availability.Readiness
import availability.ReadinessReady
import availability.ReadinessUnknown
import callback.AckAccepted
import callback.AckDuplicate
import callback.AckFailed
import callback.AckNotNeeded
import callback.AckPending
import callback.AlreadyQuarantined
import callback.CallbackAction
import callback.CallbackAlreadyRemoved
import callback.CallbackChannel
import callback.CallbackCorrelation
import callback.CallbackIdentity
import app.draft.CallbackMailbox
import callback.CallbackPending
import callback.CallbackRecorded
import callback.CallbackRemoved
import callback.Discarded
import callback.MailboxEmpty
import callback.MailboxFailed
import callback.MailboxOwnerMismatch
import callback.MailboxTokenMismatch
import callback.NothingToDiscard
import callback.OperationIdFormat
import callback.PersistedCallback
import callback.QuarantineConflict
import callback.QuarantineFailed
import callback.QuarantineNotNeeded
import callback.QuarantineRefused
import callback.Quarantined
import callback.SendConfAbsent
import callback.SendConfInvalid
import callback.SendConfLegacy
import callback.SendConfUnverified
import callback.SendConfValid
import callback.StagedPdu
import callback.StagedPduKind
import callback.StagingFailed
import callback.StagingSucceeded
import callback.TransportFailed
import callback.TransportSucceeded
import callback.stagedPduUri
import carrier.CarrierPolicyResolver
import carrier.OutgoingPreflight
import checks.awaitsCallback
import checks.verifyStagedIntent
import compose.PduComposer
import digest.pduDigest
import draftstore.runTransaction
import draftstore.unavailableReason
import java.nio.charset.StandardCharsets
import java.util.Arrays
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pdu.PduEncoded
import pdu.PduEncodingFailed
import pdu.TransactionId
import provider.DraftFailure
import provider.DraftStoreError
import provider.DraftStoreLocked
import provider.DraftStoreUnavailable
import provider.DraftSuccess
import provider.FinalStatus
import provider.FinalizeRequest
import provider.InvalidArgument
import provider.MessageAlreadyFinal
import provider.MessageNotFound
import provider.MessageNotOutgoing
import provider.MessageNotOwned
import app.mms2.MmsProviderStore
import app.mms2.MmsTextDraftRepository
import provider.OutgoingMessageKey
import provider.ProviderFailure
import provider.ProviderSuccess
import provider.ProviderUnavailable
import provider.TokenKind
import provider.TransactionToken
import provider.invalidArgument
import readiness.ReadinessMonitor
import registration.CallbackRegistrar
import sms.DraftShadowVerifier
import staging.PduStagingStore

/**
 * Per-operation state lives in the journal and is read afresh by processLocked on each pass, so
 * every handler works on a snapshot whose version it passes into its mutation.
 */
class OutgoingMmsProcessor(
    context: Context,
    val providerStore: MmsProviderStore,
    val draftRepository: MmsTextDraftRepository,
    val policyResolver: CarrierPolicyResolver,
    val journal: OutgoingJournal,
    val issueStore: DeliveryIssueStore,
    val stagingStore: PduStagingStore,
    val mailbox: CallbackMailbox,
    val callbackRegistrar: CallbackRegistrar,
    val composer: PduComposer,
    val readinessMonitor: ReadinessMonitor,
    val shadowVerifier: DraftShadowVerifier,
) {
    /**
     * Wall-clock milliseconds used for every deadline and retry time here; these are compared
     * against journal timestamps such as updatedAtMillis and retryAtMillis.
     */
    val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Only stagedPdu needs this application context, to build staged-PDU URIs; when it is null,
     * stagedPdu throws, and so do deleteStagedPdu, releaseCallbackResources and clearCallback,
     * which go through it.
     */
    val appContext: Context? = context.applicationContext
    /**
     * Built from the same stores and policy resolver the step handlers use; its readiness supplier
     * delegates to currentReadiness, which reports ReadinessUnknown in place of ReadinessReady.
     */
    val preflight: OutgoingPreflight =
        OutgoingPreflight(providerStore, draftRepository, policyResolver, composer, readinessMonitor) {
            currentReadiness()
        }

    /**
     * Holds stateless helpers shared by the handlers, plus the lock array that process and
     * handleCallback index by operation id hash; with 64 stripes, unrelated ids may share a lock
     * and serialize, but one id never uses two locks.
     */
    companion object {
        /** Striped locks; an operation id always maps to the same lock. */
        @JvmField
        val operationLocks: Array<Mutex> = Array(64) { Mutex() }

        /**
         * Builds the provider finalization from the journaled send confirmation; returns null both
         * when there is no confirmation and when the FinalizeRequest constructor throws
         * IllegalArgumentException, and markSent and markFailed turn that null into
         * missingIdentity.
         */
        @JvmStatic
        fun finalizeRequest(operation: OutgoingMmsOperation, status: FinalStatus): FinalizeRequest? {
            val confirmation = operation.sendConfirmation
            if (confirmation != null) {
                return try {
                    FinalizeRequest(
                        operation.messageId,
                        operation.subscriptionId,
                        confirmation.transactionId,
                        confirmation.responseStatus,
                        confirmation.mmsVersion,
                        confirmation.mmsMessageId,
                        status,
                        confirmation.recordedAtMillis,
                    )
                } catch (e: IllegalArgumentException) {
                    // An invalid confirmation is reported the same way as an absent one, so
                    // callers cannot tell the two apart.
                    null
                }
            }
            return null
        }

        /**
         * Shared rejection for any operation lacking a field a step needs, such as attempt token,
         * retry time, outcome, promotion evidence, confirmation or local failure, so it is used
         * well beyond identity fields.
         */
        @JvmStatic
        fun missingIdentity(operation: OutgoingMmsOperation): OperationRejected =
            OperationRejected(operation, InconsistencyProblem("Outgoing MMS attempt identity is missing"))

        /**
         * True only when all four correlation fields equal the operation's and the operation has
         * an attempt token equal to the callback token; an operation with no token never matches,
         * which routes such callbacks to handleOrphanCallback.
         */
        @JvmStatic
        fun correlationMatches(
            operation: OutgoingMmsOperation,
            correlation: CallbackCorrelation,
            identity: CallbackIdentity,
        ): Boolean {
            if (operation.operationId == correlation.operationId &&
                operation.messageId == correlation.messageId &&
                operation.subscriptionId == correlation.subscriptionId &&
                operation.transactionId == correlation.transactionId
            ) {
                val attemptToken = operation.attemptToken
                if (attemptToken != null && attemptToken == identity.token) {
                    return true
                }
            }
            return false
        }

        /**
         * Turns a mutation result that did not advance into a rejection; fallback matters only
         * when the result is actually a success variant, and a null fallback turns such a success
         * into an inconsistency problem.
         */
        @JvmStatic
        fun rejectMutation(
            operation: OutgoingMmsOperation,
            result: MutationResult,
            fallback: Problem?,
        ): OperationRejected {
            val problem = when (result) {
                is MutationFailed -> JournalProblem(result.reason)
                is MutationRefused -> MutationProblem(result.reason)
                // The journal no longer holds the operation id by the time the mutation runs.
                MutationTargetMissing -> InconsistencyProblem("Outgoing MMS operation disappeared during transition")
                is MutationApplied, is MutationAlreadyApplied ->
                    fallback ?: InconsistencyProblem("Unexpected journal mutation result")
            }
            return OperationRejected(operation, problem)
        }

        /**
         * Maps each staged-intent mismatch to its problem type one to one; verifyPromotionEvidence
         * uses only the problem from the result, while promoteDraft returns the rejection itself.
         */
        @JvmStatic
        fun rejectStagedIntent(operation: OutgoingMmsOperation, mismatch: StagedIntentMismatch): OperationRejected {
            val problem = when (mismatch) {
                is StagedPduUncomposable -> CompositionProblem(mismatch.error)
                is StagedIntentDrift -> StagedIntentProblem(mismatch.detail)
                is StagedPduOversized -> OversizedPduProblem(mismatch.size, mismatch.limit)
                is StagedIntentInconsistent -> InconsistencyProblem(mismatch.message)
            }
            return OperationRejected(operation, problem)
        }
    }

    /**
     * Fifth state (ordinal 4). A recorded callback is applied first, with an empty mailbox
     * resolving as ambiguous. When that returns null, for example while the callback is still
     * pending, it waits 120 seconds from the last journal update and then fails the attempt as
     * DISPATCH_COMMIT_AMBIGUOUS.
     */
    suspend fun awaitDispatchAcknowledgement(operation: OutgoingMmsOperation): ProcessingResult {
        applyRecordedCallback(operation, true)?.let { return it }
        val updatedAt = operation.updatedAtMillis
        // The deadline is updatedAt plus 120_000 ms, clamped: updatedAt 1_000 gives 121_000, and
        // any updatedAt above Long.MAX_VALUE - 120_000 gives Long.MAX_VALUE instead of overflowing
        // to a negative value.
        val deadline = if (updatedAt > Long.MAX_VALUE - 120_000L) Long.MAX_VALUE else updatedAt + 120_000L
        if (clock() < deadline) {
            val attemptToken = operation.attemptToken
            val identity = if (attemptToken != null) {
                CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
            } else {
                null
            }
            // This is the same identity applyRecordedCallback inspected; a null token already
            // returned missingIdentity there.
            checkNotNull(identity)
            // AwaitingCallback carries the identity and deadline; a later pass at or after the
            // deadline takes failAfterDispatch instead.
            return AwaitingCallback(operation, identity, deadline)
        }
        return failAfterDispatch(operation, FailureCause.DISPATCH_COMMIT_AMBIGUOUS)
    }

    /**
     * Entry point for persisted callbacks. Only SEND callbacks on OUTGOING_MESSAGE belong here;
     * any other callback is rejected with no operation attached.
     */
    suspend fun handleCallback(callback: PersistedCallback): ProcessingResult {
        val identity = callback.identity
        if (identity.channel == CallbackChannel.OUTGOING_MESSAGE && identity.action == CallbackAction.SEND) {
            // Without correlation data the operation can only be found through the callback
            // identity.
            val correlation = callback.correlation ?: return handleUncorrelatedCallback(callback)
            // A correlation whose operation id equals the callback token is handled as an orphan
            // at once, with no journal lookup and no lock.
            if (correlation.operationId == identity.token) {
                return handleOrphanCallback(callback, correlation)
            }
            // Uses the same stripe formula as process: masking with 0x7fffffff clears the sign bit
            // so the modulo is never negative. For example, hashCode -1 becomes 2147483647, and
            // 2147483647 % 64 = 63.
            val lock = operationLocks[(correlation.operationId.hashCode() and 0x7fffffff) % operationLocks.size]
            // The lock is held across lookup and processing, so this callback and a process pass
            // on the same id cannot interleave.
            return lock.withLock { handleCorrelatedCallback(callback, correlation) }
        }
        return OperationRejected(null, InconsistencyProblem("Persisted callback is not owned by outgoing MMS"))
    }

    /**
     * The caller holds the operation's stripe lock, which is why this calls processLocked and not
     * process; a journal lookup failure is routed to orphan handling, as an operation that cannot
     * be checked.
     */
    suspend fun handleCorrelatedCallback(
        callback: PersistedCallback,
        correlation: CallbackCorrelation,
    ): ProcessingResult = when (val lookup = journal.find(correlation.operationId)) {
        is OperationFound -> {
            val operation = lookup.operation
            // A callback that fails correlation, for example one carrying another attempt's token,
            // never touches this operation.
            if (!correlationMatches(operation, correlation, callback.identity)) {
                handleOrphanCallback(callback, correlation)
            } else if (awaitsCallback(operation)) {
                // processLocked applies the mailbox entry itself through applyRecordedCallback.
                processLocked(operation.operationId)
            } else if (operation.outcome == null) {
                // The operation neither awaits a callback nor has an outcome, so no step can
                // consume this callback.
                handleOrphanCallback(callback, correlation)
            } else {
                // The operation already has an outcome, so the callback is acknowledged first
                // without checking the result, and processLocked then continues the remaining
                // steps.
                mailbox.acknowledge(callback.identity)
                processLocked(operation.operationId)
            }
        }
        // The journal has no such operation, so one is rebuilt from the correlation.
        OperationNotFound -> recoverOperationFromCallback(callback, correlation)
        is LookupFailed -> handleOrphanCallback(callback, correlation)
    }

    /**
     * Looks the operation up by callback identity. A hit goes through process, which takes the
     * stripe lock; a miss or a lookup failure quarantines the callback and then clears it.
     */
    suspend fun handleUncorrelatedCallback(callback: PersistedCallback): ProcessingResult =
        when (val lookup = journal.findByCallback(callback.identity)) {
            is OperationFound -> process(lookup.operation.operationId)
            OperationNotFound, is LookupFailed -> quarantineCallback(callback)
        }

    /**
     * Journals a local failure with a retry time instead of failing the operation; problem is
     * reported only when the mutation neither applies nor was already applied.
     */
    suspend fun scheduleRetry(
        operation: OutgoingMmsOperation,
        cause: FailureCause,
        problem: Problem?,
    ): ProcessingResult {
        val attempt = operation.attempt + 1
        val now = clock()
        // Backoff grows with the attempt number and is capped at the third step: attempt 1 waits
        // 30 s, attempt 2 waits 120 s, and attempt 3 or later waits 600 s. coerceIn also maps an
        // attempt below 1 to 30 s.
        val backoff = when (attempt.coerceIn(1, 3)) {
            1 -> 30_000L
            2 -> 120_000L
            else -> 600_000L
        }
        // Math.addExact throws on overflow instead of wrapping; that case is clamped to
        // Long.MAX_VALUE, which keeps awaitRetry waiting with no end.
        val retryAt = try {
            Math.addExact(now, backoff)
        } catch (e: ArithmeticException) {
            Long.MAX_VALUE
        }
        // Carries the version this handler read, as every journal mutation in this class does.
        val mutation = ScheduleRetry(operation.version, LocalFailure(cause), retryAt)
        return when (val result = journal.mutate(operation.operationId, mutation)) {
            is MutationApplied -> OperationAdvanced(result.operation)
            is MutationAlreadyApplied -> OperationAdvanced(result.operation)
            else -> rejectMutation(operation, result, problem)
        }
    }

    /** Rebuilds a dispatched operation from a callback whose operation is not in the journal. */
    suspend fun recoverOperationFromCallback(
        callback: PersistedCallback,
        correlation: CallbackCorrelation,
    ): ProcessingResult {
        // Timestamps are clamped so createdAt is at least 1 and updatedAt is never earlier than
        // createdAt. receivedAt 0 with recordedAt 0 gives 1 and 1; receivedAt 5 with recordedAt 9
        // gives 5 and 9.
        var createdAt = callback.receivedAtMillis
        if (createdAt < 1L) {
            createdAt = 1L
        }
        val recordedAt = callback.record.recordedAtMillis
        val updatedAt = if (recordedAt < createdAt) createdAt else recordedAt
        // The rebuilt operation takes its ids from the correlation and its attempt token from the
        // callback token, and is placed directly in DISPATCHED.
        val operation = OutgoingMmsOperation(
            correlation.operationId,
            correlation.messageId,
            correlation.subscriptionId,
            DispatchState.DISPATCHED,
            callback.identity.token,
            createdAt,
            updatedAt,
            correlation.transactionId,
            null,
            16384,
        )
        // The start runs under outgoingAdmissionLock and only when storesReady accepts the
        // journal, issue store and mailbox; null here means the stores were not ready.
        val started = outgoingAdmissionLock.withLock {
            if (!storesReady(journal, issueStore, mailbox)) {
                null
            } else {
                journal.start(operation)
            }
        }
        if (started == null) {
            // The rejection has no operation, since nothing was written to the journal.
            return OperationRejected(null, StoresUnavailable)
        }
        // StartAccepted processes the new operation. A duplicate is used only if it correlates
        // with this callback. Unavailable, conflicting or failed starts fall back to orphan
        // handling.
        return when (started) {
            is StartAccepted -> processLocked(started.operation.operationId)
            is StartDuplicate -> {
                // An existing entry with the same id is trusted only if it correlates, as in
                // handleCorrelatedCallback.
                val existing = started.operation
                if (correlationMatches(existing, correlation, callback.identity)) {
                    processLocked(existing.operationId)
                } else {
                    handleOrphanCallback(callback, correlation)
                }
            }
            StartUnavailable, is StartConflict, is StartFailed -> handleOrphanCallback(callback, correlation)
        }
    }

    /**
     * Third state (ordinal 2): reruns preflight, then registers the SEND identity together with
     * its correlation. Acceptance journals ConfirmCallbackRegistered; a rejection or failure
     * schedules a retry under CALLBACK_REGISTRATION.
     */
    suspend fun registerCallback(operation: OutgoingMmsOperation): ProcessingResult {
        runPreflight(operation)?.let { return it }
        val attemptToken = operation.attemptToken
        val identity = if (attemptToken != null) {
            CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
        } else {
            null
        }
        if (identity == null) {
            return missingIdentity(operation)
        }
        // The CallbackCorrelation constructor can throw IllegalArgumentException for fields it
        // rejects; that is reported as missingIdentity, not as a retry.
        val correlation = try {
            CallbackCorrelation(
                operation.operationId,
                operation.messageId,
                operation.subscriptionId,
                operation.transactionId,
            )
        } catch (e: IllegalArgumentException) {
            null
        }
        if (correlation == null) {
            return missingIdentity(operation)
        }
        return when (val registration = callbackRegistrar.register(identity, correlation)) {
            RegistrationAccepted -> applyMutation(operation, ConfirmCallbackRegistered(operation.version))
            is RegistrationRejected -> scheduleRetry(
                operation,
                FailureCause.CALLBACK_REGISTRATION,
                RegistrationProblem(registration.reason),
            )
            is RegistrationFailed -> scheduleRetry(
                operation,
                FailureCause.CALLBACK_REGISTRATION,
                RegistrationProblem(registration.error),
            )
        }
    }

    /**
     * Removes an acknowledged mailbox entry. Removed and already removed both count as success;
     * any other result appends "callback:" plus its class name to the shared issues list instead
     * of failing at once.
     */
    suspend fun removeAcknowledgedCallback(identity: CallbackIdentity, issues: MutableList<String>) {
        val removal = mailbox.removeAcknowledged(identity)
        if (removal != CallbackRemoved && removal != CallbackAlreadyRemoved) {
            issues.add("callback:${removal::class.simpleName}")
        }
    }

    /**
     * Last state (ordinal 11): deletes the journal entry and reports the completed message with
     * its outcome. An already removed entry still completes; an operation without an outcome is
     * never removed.
     */
    suspend fun removeOperation(operation: OutgoingMmsOperation): ProcessingResult {
        val outcome = operation.outcome ?: return missingIdentity(operation)
        return when (val removal = journal.remove(operation.operationId)) {
            OperationRemoved, OperationAlreadyRemoved -> OperationCompleted(operation.messageId, outcome)
            is RemovalMismatch -> missingIdentity(operation)
            is RemovalFailed -> OperationRejected(operation, JournalProblem(removal.error))
        }
    }

    /**
     * Seventh state (ordinal 6): releases the previous attempt's staged PDU and mailbox entry
     * first, so a cleanup problem blocks the retry; then it waits until retryAtMillis and journals
     * ResumeAfterRetry.
     */
    suspend fun awaitRetry(operation: OutgoingMmsOperation): ProcessingResult {
        releaseCallbackResources(operation)?.let { return it }
        val retryAt = operation.retryAtMillis ?: return missingIdentity(operation)
        // For example, retryAt 130_000 with clock 100_000 returns RetryScheduled; at clock 130_000
        // or later the operation resumes.
        if (clock() < retryAt) {
            return RetryScheduled(operation, retryAt)
        }
        return applyMutation(operation, ResumeAfterRetry(operation.version))
    }

    /**
     * Gives the readiness to report in a paused result, substituting ReadinessUnknown for
     * ReadinessReady so a pause never carries Ready; a null from the monitor also becomes
     * ReadinessUnknown.
     */
    fun currentReadiness(): Readiness {
        var readiness: Readiness? = readinessMonitor.current()
        if (readiness == ReadinessReady) {
            readiness = null
        }
        return readiness ?: ReadinessUnknown
    }

    /**
     * Rebuilds a send-source PDU handle from its name alone; releaseCallbackResources and
     * clearCallback pass the attempt token as that name, so the token locates the staged file.
     */
    fun stagedPdu(name: String): StagedPdu {
        val context = appContext ?: throw IllegalStateException("A Context or staged-PDU factory is required")
        val kind = StagedPduKind.SEND_SOURCE
        return StagedPdu(name, kind, stagedPduUri(context, kind, name))
    }

    /**
     * Second state (ordinal 1). It resolves policy, rechecks promotion evidence, loads the
     * outgoing message within the policy's size and image limits, checks subscription and
     * transaction identity, encodes the PDU and stages it. Transient unavailability pauses, and
     * most other failures schedule a retry. A promoted PDU that no longer matches its evidence is
     * abandoned instead.
     */
    suspend fun stageFinalPdu(operation: OutgoingMmsOperation): ProcessingResult {
        val policy = when (val lookup = policyResolver.resolve(operation.subscriptionId)) {
            is PolicyResolved -> lookup.policy
            is PolicyDenied -> {
                val reason = lookup.reason
                // A deferred or not-ready policy is a readiness condition and pauses; any other
                // denial retries under POLICY.
                if (reason is PolicyDeferred || reason == PolicyNotReady) {
                    return OperationPaused(operation, currentReadiness())
                }
                return scheduleRetry(operation, FailureCause.POLICY, PolicyProblem(lookup.reason))
            }
        }
        // This runs before the provider load, so a changed draft stops here.
        verifyPromotionEvidence(operation, policy)?.let { return it }
        val key = OutgoingMessageKey(operation.messageId, operation.subscriptionId, operation.transactionId)
        val maxPduBytes = policy.maxMessageBytes
        // maxMessageBytes fills both of the first two limit arguments, next to the image width and
        // height bounds.
        val loaded = providerStore.loadOutgoing(
            key,
            maxPduBytes,
            maxPduBytes,
            policy.maxImageWidth,
            policy.maxImageHeight,
        )
        val message = when (loaded) {
            is ProviderSuccess -> loaded.value
            is ProviderFailure -> {
                // Only ProviderUnavailable pauses; every other provider error retries under
                // PROVIDER_LOAD.
                if (loaded.error == ProviderUnavailable) {
                    return OperationPaused(operation, currentReadiness())
                }
                return scheduleRetry(operation, FailureCause.PROVIDER_LOAD, ProviderProblem(loaded.error))
            }
        }
        val content = message.content
        // A message that now reports another subscription is not sent; it is retried rather than
        // abandoned.
        if (message.subscriptionId != operation.subscriptionId) {
            return scheduleRetry(
                operation,
                FailureCause.PROVIDER_LOAD,
                InconsistencyProblem("Provider subscription does not match the durable operation"),
            )
        }
        // The provider keeps the transaction id as text; it must map back to the exact durable bytes.
        val transactionBytes = try {
            val value = content.transactionText
            // Each char must be at most U+00FF so ISO-8859-1 encodes it as exactly one byte and
            // the text round-trips. "é" (U+00E9) becomes the byte 0xE9, while any char of U+0100
            // or above throws and leads to a retry.
            for (index in 0 until value.length) {
                if (value[index] > '\u00ff') {
                    throw IllegalArgumentException(
                        "Lossless MMS transaction text must contain only ISO-8859-1 code points",
                    )
                }
            }
            val bytes = value.toByteArray(StandardCharsets.ISO_8859_1)
            // Arrays.copyOf with the same length returns a same-sized copy of the encoded bytes.
            Arrays.copyOf(bytes, bytes.size)
        } catch (e: IllegalArgumentException) {
            return scheduleRetry(
                operation,
                FailureCause.PROVIDER_LOAD,
                InconsistencyProblem("Provider transaction identity is not lossless"),
            )
        }
        val expected: TransactionId? = operation.transactionId
        // A missing durable transaction id also fails here; otherwise the comparison is byte for
        // byte by content.
        if (expected == null || !Arrays.equals(transactionBytes, expected.bytes)) {
            return scheduleRetry(
                operation,
                FailureCause.PROVIDER_LOAD,
                InconsistencyProblem("Provider transaction identity does not match the durable operation"),
            )
        }
        // An encoding failure is treated as retryable under COMPOSITION.
        val pdu = when (val encoded = composer.encode(content)) {
            is PduEncoded -> encoded.value
            is PduEncodingFailed ->
                return scheduleRetry(operation, FailureCause.COMPOSITION, CompositionProblem(encoded.error))
        }
        val evidence = operation.promotion
        // With promotion evidence, the freshly encoded PDU must equal the promoted one in both
        // size and digest. A difference in either abandons the operation under
        // STAGED_INTENT_CHANGED instead of retrying.
        if (evidence != null && (pdu.size != evidence.pduSize || pduDigest(pdu) != evidence.pduDigest)) {
            return abandon(
                operation,
                FailureCause.STAGED_INTENT_CHANGED,
                PromotedPduProblem("Promoted provider MMS no longer matches its durable PDU evidence"),
            )
        }
        // Checked after the evidence comparison: a PDU of maxPduBytes + 1 bytes retries under
        // FINAL_PDU_TOO_LARGE, and one of exactly maxPduBytes passes.
        if (pdu.size > maxPduBytes) {
            return scheduleRetry(
                operation,
                FailureCause.FINAL_PDU_TOO_LARGE,
                OversizedPduProblem(pdu.size, maxPduBytes),
            )
        }
        val staged = when (val staging = stagingStore.stage(pdu)) {
            is StagingSucceeded -> staging.value
            is StagingFailed ->
                return scheduleRetry(operation, FailureCause.STAGING, StagingProblem(staging.error))
        }
        // The staged file already exists when RecordStaged makes the journal refer to it by name.
        val mutation = journal.mutate(operation.operationId, RecordStaged(operation.version, staged.name))
        if (mutation is MutationApplied) {
            return OperationAdvanced(mutation.operation)
        }
        if (mutation !is MutationAlreadyApplied) {
            // The journal did not take the record, so the just-staged file is deleted before
            // rejecting.
            stagingStore.delete(staged)
            return rejectMutation(operation, mutation, null)
        }
        // The journal already holds another staged PDU; ours is not referenced.
        val recordedToken = mutation.operation.attemptToken
        // The journaled attempt token is compared with the staged name; the staged file is deleted
        // only when its name is not the recorded token.
        if (recordedToken == null || recordedToken != staged.name) {
            stagingStore.delete(staged)
        }
        return OperationAdvanced(mutation.operation)
    }

    /**
     * Returns null when there is no promotion evidence or the draft still matches it; otherwise it
     * returns a result for the caller to pass on. Unavailable or locked draft stores pause and
     * other read errors retry. An uncomposable PDU retries, while drift, oversize or inconsistency
     * abandon.
     */
    suspend fun verifyPromotionEvidence(operation: OutgoingMmsOperation, policy: OutgoingMmsCarrierPolicy): ProcessingResult? {
        val evidence = operation.promotion ?: return null
        val snapshot = when (val read = draftRepository.read(evidence)) {
            is DraftSuccess -> read.value
            is DraftFailure -> {
                if (read.error != DraftStoreUnavailable && read.error != DraftStoreLocked) {
                    return scheduleRetry(operation, FailureCause.PROVIDER_LOAD, DraftStoreProblem(read.error))
                }
                return OperationPaused(operation, currentReadiness())
            }
        }
        return when (val check = verifyStagedIntent(snapshot, evidence, policy, composer)) {
            StagedIntentIntact -> null
            is StagedIntentBroken -> when (val mismatch = check.mismatch) {
                is StagedPduUncomposable ->
                    scheduleRetry(operation, FailureCause.COMPOSITION, CompositionProblem(mismatch.error))
                is StagedIntentDrift, is StagedPduOversized, is StagedIntentInconsistent -> abandon(
                    operation,
                    FailureCause.STAGED_INTENT_CHANGED,
                    rejectStagedIntent(operation, mismatch).problem,
                )
            }
        }
    }

    /**
     * Null means preflight is clear and the caller proceeds; a failed preflight abandons the
     * operation with the cause and problem preflight supplied.
     */
    suspend fun runPreflight(operation: OutgoingMmsOperation): ProcessingResult? =
        when (val outcome = preflight.check(operation)) {
            PreflightClear -> null
            is PreflightPaused -> OperationPaused(operation, outcome.readiness)
            is PreflightFailed -> abandon(operation, outcome.cause, outcome.problem)
        }

    /**
     * Journals an Abandon carrying a local failure. As in scheduleRetry, an already applied
     * mutation counts as progress, and problem serves only as the fallback for rejectMutation.
     */
    suspend fun abandon(operation: OutgoingMmsOperation, cause: FailureCause, problem: Problem?): ProcessingResult {
        val mutation = Abandon(operation.version, LocalFailure(cause))
        return when (val result = journal.mutate(operation.operationId, mutation)) {
            is MutationApplied -> OperationAdvanced(result.operation)
            is MutationAlreadyApplied -> OperationAdvanced(result.operation)
            else -> rejectMutation(operation, result, problem)
        }
    }

    /**
     * Public entry for one pass over one operation, serialized per lock stripe. Callers that
     * already hold the stripe call processLocked directly, since a kotlinx Mutex is not reentrant
     * and locking it again would suspend forever.
     */
    suspend fun process(operationId: String): ProcessingResult {
        val lock = operationLocks[(operationId.hashCode() and 0x7fffffff) % operationLocks.size]
        return lock.withLock { processLocked(operationId) }
    }

    /**
     * Runs one step per call. The journal is read fresh; when the state awaits a callback, a
     * recorded one is applied first; readiness is checked before the state's handler runs, and the
     * handler's result is returned.
     */
    suspend fun processLocked(operationId: String): ProcessingResult {
        val operation = when (val lookup = journal.find(operationId)) {
            is OperationFound -> lookup.operation
            OperationNotFound -> return OperationRejected(null, InconsistencyProblem("Outgoing MMS operation is missing"))
            is LookupFailed -> return OperationRejected(null, JournalProblem(lookup.reason))
        }
        if (awaitsCallback(operation)) {
            // resolveAmbiguity is false here, so an empty mailbox does not fail the attempt; the
            // state handler decides that.
            applyRecordedCallback(operation, false)?.let { return it }
        }
        val readiness = readinessMonitor.current()
        // The paused result carries the monitor's value as read, unlike currentReadiness, which
        // substitutes Unknown.
        if (readiness != ReadinessReady) {
            return OperationPaused(operation, readiness)
        }
        // Dispatch goes by the declaration order of DispatchState. Reordering or inserting a
        // constant silently sends operations to another step. An ordinal past 11 throws.
        return when (operation.state.ordinal) {
            0 -> promoteDraft(operation)
            1 -> stageFinalPdu(operation)
            2 -> registerCallback(operation)
            3 -> dispatch(operation)
            4 -> awaitDispatchAcknowledgement(operation)
            5 -> awaitCallback(operation)
            6 -> awaitRetry(operation)
            7 -> markSent(operation)
            8 -> markFailed(operation)
            9 -> recordDeliveryIssue(operation)
            10 -> cleanUp(operation)
            11 -> removeOperation(operation)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * Sixth state (ordinal 5): same shape as awaitDispatchAcknowledgement, but with a 24-hour
     * window (86_400_000 ms) after the last journal update, ending in CALLBACK_TIMEOUT.
     */
    suspend fun awaitCallback(operation: OutgoingMmsOperation): ProcessingResult {
        applyRecordedCallback(operation, true)?.let { return it }
        val updatedAt = operation.updatedAtMillis
        // For example, updatedAt 1_000 gives a deadline of 86_401_000; any value above
        // Long.MAX_VALUE - 86_400_000 clamps to Long.MAX_VALUE.
        val deadline = if (updatedAt > Long.MAX_VALUE - 86_400_000L) Long.MAX_VALUE else updatedAt + 86_400_000L
        if (clock() < deadline) {
            val attemptToken = operation.attemptToken
            val identity = if (attemptToken != null) {
                CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
            } else {
                null
            }
            checkNotNull(identity)
            return AwaitingCallback(operation, identity, deadline)
        }
        return failAfterDispatch(operation, FailureCause.CALLBACK_TIMEOUT)
    }

    /**
     * Applies a callback already recorded in the mailbox. Returns null when there is nothing to apply;
     * with [resolveAmbiguity] an empty mailbox marks the dispatch as ambiguous.
     */
    suspend fun applyRecordedCallback(
        operation: OutgoingMmsOperation,
        resolveAmbiguity: Boolean,
    ): ProcessingResult? {
        // Without an attempt token there is no mailbox key to inspect, so the operation is
        // rejected as missingIdentity.
        val attemptToken = operation.attemptToken
        val identity = if (attemptToken != null) {
            CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
        } else {
            null
        }
        if (identity == null) {
            return missingIdentity(operation)
        }
        // CallbackPending means nothing is recorded yet, so the caller carries on with its own
        // step.
        return when (val entry = mailbox.inspect(identity)) {
            is CallbackPending -> null
            is CallbackRecorded -> {
                // An acknowledged record in SUBMISSION_UNCERTAIN or CLEANUP_PENDING is not applied
                // again.
                if (entry.acknowledged &&
                    operation.state in listOf(DispatchState.SUBMISSION_UNCERTAIN, DispatchState.CLEANUP_PENDING)
                ) {
                    return null
                }
                val record = entry.record
                // The record is reduced to one of three holders: CallbackDelivered with a
                // SendConfirmation, CallbackUnusable with a local failure cause, or
                // CallbackTransportFailed.
                val outcome: ObservableHolder = when (val transportOutcome = record.outcome()) {
                    TransportSucceeded -> {
                        val status = record.confirmation
                        val recordedAt = record.recordedAtMillis
                        // Transport succeeded but the send confirmation is not valid, so the
                        // outcome becomes a local failure naming the reason.
                        if (status !is SendConfValid) {
                            val cause = when (status) {
                                SendConfAbsent -> FailureCause.SEND_CONF_ABSENT
                                SendConfLegacy, SendConfUnverified -> FailureCause.SEND_CONF_UNVERIFIED_LEGACY
                                is SendConfValid -> FailureCause.SEND_CONF_MALFORMED
                                is SendConfInvalid -> when (status.reason.ordinal) {
                                    0 -> FailureCause.SEND_CONF_EMPTY
                                    1 -> FailureCause.SEND_CONF_OVERSIZED
                                    2 -> FailureCause.SEND_CONF_WRONG_EXTRA_TYPE
                                    3 -> FailureCause.SEND_CONF_WRONG_PDU_TYPE
                                    4 -> FailureCause.SEND_CONF_MALFORMED
                                    5 -> FailureCause.SEND_CONF_RESOURCE_LIMIT
                                    6 -> FailureCause.SEND_CONF_CODEC_REJECTED
                                    7 -> FailureCause.SEND_CONF_UNREADABLE_EXTRA
                                    else -> throw NoWhenBranchMatchedException()
                                }
                            }
                            CallbackUnusable(LocalFailure(cause))
                        } else if (operation.transactionId != status.transactionId) {
                            CallbackUnusable(LocalFailure(FailureCause.SEND_CONF_TRANSACTION_MISMATCH))
                        } else {
                            // The SendConfirmation constructor may reject the values with
                            // IllegalArgumentException, which is recorded as SEND_CONF_MALFORMED.
                            try {
                                CallbackDelivered(
                                    SendConfirmation(
                                        status.transactionId,
                                        status.responseStatus,
                                        status.mmsVersion,
                                        status.mmsMessageId,
                                        recordedAt,
                                    ),
                                )
                            } catch (e: IllegalArgumentException) {
                                CallbackUnusable(LocalFailure(FailureCause.SEND_CONF_MALFORMED))
                            }
                        }
                    }
                    is TransportFailed -> CallbackTransportFailed(
                        TransportFailure(transportOutcome.kind, transportOutcome.code, transportOutcome.httpStatus),
                    )
                }
                // Prevents journaling the same unusable outcome twice. When the operation is
                // already uncertain with exactly this failure, only the acknowledgement is
                // retried.
                if (outcome is CallbackUnusable &&
                    operation.state in listOf(DispatchState.SUBMISSION_UNCERTAIN, DispatchState.CLEANUP_PENDING) &&
                    operation.outcome == TerminalOutcome.SUBMISSION_UNCERTAIN &&
                    operation.failure == outcome.failure
                ) {
                    // This outcome is already journaled; only the acknowledgement is outstanding.
                    val acknowledgement = mailbox.acknowledge(identity)
                    // AckNotNeeded also counts as settled. AckFailed passes on its mailbox error,
                    // and any other acknowledgement becomes an inconsistency.
                    if (acknowledgement !is AckAccepted &&
                        acknowledgement !is AckDuplicate &&
                        acknowledgement != AckNotNeeded
                    ) {
                        return if (acknowledgement is AckFailed) {
                            OperationRejected(operation, MailboxProblem(acknowledgement.error))
                        } else {
                            OperationRejected(
                                operation,
                                InconsistencyProblem("Recorded outgoing callback could not be acknowledged"),
                            )
                        }
                    }
                    // Null lets the caller continue its normal step.
                    return null
                }
                // The mailbox is acknowledged only after the journal accepts the outcome; if the
                // journal reports it already applied, the record is still acknowledged.
                val mutation = RecordCallbackOutcome(operation.version, outcome)
                when (val result = journal.mutate(operation.operationId, mutation)) {
                    is MutationApplied -> {
                        // The acknowledgement result is ignored here; the operation has advanced
                        // either way.
                        mailbox.acknowledge(identity)
                        OperationAdvanced(result.operation)
                    }
                    is MutationAlreadyApplied -> {
                        mailbox.acknowledge(identity)
                        OperationAdvanced(result.operation)
                    }
                    else -> rejectMutation(operation, result, null)
                }
            }
            // Without resolveAmbiguity an empty mailbox changes nothing. With it, any state other
            // than SUBMISSION_UNCERTAIN fails as DISPATCH_COMMIT_AMBIGUOUS, except CLEANUP_PENDING
            // whose outcome is already SUBMISSION_UNCERTAIN.
            MailboxEmpty -> {
                if (resolveAmbiguity) {
                    val state = operation.state
                    if (state != DispatchState.SUBMISSION_UNCERTAIN) {
                        // That operation has already been failed as uncertain, so it is not failed
                        // again.
                        if (state == DispatchState.CLEANUP_PENDING &&
                            operation.outcome == TerminalOutcome.SUBMISSION_UNCERTAIN
                        ) {
                            return null
                        }
                        return failAfterDispatch(operation, FailureCause.DISPATCH_COMMIT_AMBIGUOUS)
                    }
                }
                null
            }
            is MailboxFailed -> OperationRejected(operation, MailboxProblem(entry.error))
            is MailboxTokenMismatch, is MailboxOwnerMismatch -> OperationRejected(
                operation,
                InconsistencyProblem("Callback mailbox identity disagrees with outgoing journal"),
            )
        }
    }

    /**
     * Eleventh state (ordinal 10). For an uncertain outcome it keeps listening for a late callback
     * until 24 hours after the last update. It then releases resources, journals CompleteCleanup
     * and removes the operation in the same pass.
     */
    suspend fun cleanUp(operation: OutgoingMmsOperation): ProcessingResult {
        if (operation.outcome == TerminalOutcome.SUBMISSION_UNCERTAIN) {
            // A recorded callback may still replace the uncertain outcome; a non-null result ends
            // this pass.
            applyRecordedCallback(operation, true)?.let { return it }
            val attemptToken = operation.attemptToken
            val identity = if (attemptToken != null) {
                CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
            } else {
                null
            }
            if (identity == null) {
                return missingIdentity(operation)
            }
            val updatedAt = operation.updatedAtMillis
            val deadline =
                if (updatedAt > Long.MAX_VALUE - 86_400_000L) Long.MAX_VALUE else updatedAt + 86_400_000L
            // Inside the window, a pending entry keeps waiting, an unacknowledged record is
            // applied, an empty mailbox proceeds to cleanup, and mailbox errors reject. Once the
            // window has passed, cleanup proceeds without inspecting again.
            if (clock() < deadline) {
                when (val entry = mailbox.inspect(identity)) {
                    is CallbackPending -> return AwaitingCallback(operation, identity, deadline)
                    is CallbackRecorded -> {
                        if (!entry.acknowledged) {
                            // A null from this second apply means the record vanished between the
                            // two inspections, which is reported as an inconsistency.
                            val result = applyRecordedCallback(operation, true)
                            return result ?: OperationRejected(
                                operation,
                                InconsistencyProblem("Terminal outgoing callback disappeared during cleanup"),
                            )
                        }
                    }
                    MailboxEmpty -> Unit
                    is MailboxFailed -> return OperationRejected(operation, MailboxProblem(entry.error))
                    is MailboxTokenMismatch, is MailboxOwnerMismatch -> return OperationRejected(
                        operation,
                        InconsistencyProblem("Callback mailbox identity disagrees with outgoing journal"),
                    )
                }
            }
        }
        // Resource problems block CompleteCleanup, so the journal keeps the operation until its
        // staged PDU and mailbox entry are settled.
        releaseCallbackResources(operation)?.let { return it }
        // removeOperation receives the operation as returned by the mutation, not the earlier
        // snapshot.
        return when (val result = journal.mutate(operation.operationId, CompleteCleanup(operation.version))) {
            is MutationApplied -> removeOperation(result.operation)
            is MutationAlreadyApplied -> removeOperation(result.operation)
            else -> rejectMutation(operation, result, null)
        }
    }

    /** Deletes the staged PDU and settles the callback mailbox entry of the attempt. */
    suspend fun releaseCallbackResources(operation: OutgoingMmsOperation): ProcessingResult? {
        // Without an attempt token nothing is keyed to release, so this step is skipped.
        val attemptToken = operation.attemptToken ?: return null
        // Issues are collected rather than returned early, so a staging failure does not stop the
        // mailbox step; each entry reads "staging:" or "callback:" followed by a result class
        // name.
        val issues = ArrayList<String>()
        when (val deletion = deleteStagedPdu(attemptToken)) {
            is StagingSucceeded -> Unit
            is StagingFailed -> issues.add("staging:${deletion.error::class.simpleName}")
        }
        val identity = CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
        when (val entry = mailbox.inspect(identity)) {
            is CallbackPending -> {
                // A pending entry is discarded by its sequence number; Discarded and
                // NothingToDiscard both count as done.
                val discard = mailbox.discard(identity, entry.sequence)
                if (discard != Discarded && discard != NothingToDiscard) {
                    issues.add("callback:${discard::class.simpleName}")
                }
            }
            is CallbackRecorded -> {
                // An unacknowledged record for an uncertain outcome is applied instead of being
                // removed, and that result ends the call.
                if (operation.outcome == TerminalOutcome.SUBMISSION_UNCERTAIN && !entry.acknowledged) {
                    val result = applyRecordedCallback(operation, true)
                    return result ?: OperationRejected(
                        operation,
                        InconsistencyProblem("Terminal outgoing callback disappeared during cleanup"),
                    )
                }
                if (entry.acknowledged) {
                    removeAcknowledgedCallback(identity, issues)
                } else {
                    // The record is acknowledged before removal; a failed acknowledgement becomes
                    // an issue and removal is skipped.
                    val acknowledgement = mailbox.acknowledge(identity)
                    if (acknowledgement !is AckAccepted && acknowledgement !is AckDuplicate) {
                        issues.add("callback:${acknowledgement::class.simpleName}")
                    } else {
                        removeAcknowledgedCallback(identity, issues)
                    }
                }
            }
            else -> {
                // MailboxEmpty needs nothing; failures and identity mismatches become issues.
                if (entry != MailboxEmpty) {
                    issues.add("callback:${entry::class.simpleName}")
                }
            }
        }
        if (issues.isNotEmpty()) {
            // One CleanupProblem carries every collected issue.
            return OperationRejected(operation, CleanupProblem(issues))
        }
        return null
    }

    /**
     * Releases a callback that has no usable operation: deletes any staged PDU named by its token,
     * then acknowledges and removes the mailbox entry. It succeeds only when neither step adds an
     * issue, and AckNotNeeded skips removal without adding one.
     */
    suspend fun clearCallback(identity: CallbackIdentity): ProcessingResult {
        val issues = ArrayList<String>()
        when (val deletion = deleteStagedPdu(identity.token)) {
            is StagingSucceeded -> Unit
            is StagingFailed -> issues.add("staging:${deletion.error::class.simpleName}")
        }
        val acknowledgement = mailbox.acknowledge(identity)
        if (acknowledgement is AckAccepted || acknowledgement is AckDuplicate) {
            removeAcknowledgedCallback(identity, issues)
        } else if (acknowledgement != AckNotNeeded) {
            // AckPending is reported with the fixed label "Pending" instead of its class name.
            if (acknowledgement == AckPending) {
                issues.add("callback:Pending")
            } else {
                issues.add("callback:${acknowledgement::class.simpleName}")
            }
        }
        if (issues.isEmpty()) {
            return CallbackCleared(identity)
        }
        return OperationRejected(null, CleanupProblem(issues))
    }

    /**
     * Goes through stagedPdu, so it throws IllegalStateException when there is no application
     * context.
     */
    suspend fun deleteStagedPdu(name: String) = stagingStore.delete(stagedPdu(name))

    /**
     * Fourth state (ordinal 3): runs preflight and readiness again, then journals BeginDispatch
     * before anything is sent, so a repeated pass that sees MutationAlreadyApplied returns without
     * dispatching twice.
     */
    suspend fun dispatch(operation: OutgoingMmsOperation): ProcessingResult {
        runPreflight(operation)?.let { return it }
        // The paused result uses currentReadiness, so a monitor that turns Ready between the two
        // reads is reported as Unknown.
        if (readinessMonitor.current() != ReadinessReady) {
            return OperationPaused(operation, currentReadiness())
        }
        val dispatching = when (val result = journal.mutate(operation.operationId, BeginDispatch(operation.version))) {
            is MutationApplied -> result.operation
            is MutationAlreadyApplied -> return OperationAdvanced(result.operation)
            else -> return rejectMutation(operation, result, null)
        }
        // Identity and correlation come from the operation as BeginDispatch left it; once that is
        // journaled, a missing piece fails the attempt as uncertain instead of retrying.
        val attemptToken = dispatching.attemptToken
        val identity = if (attemptToken != null) {
            CallbackIdentity(CallbackAction.SEND, attemptToken, CallbackChannel.OUTGOING_MESSAGE)
        } else {
            null
        }
        if (identity == null) {
            return failAfterDispatch(dispatching, FailureCause.DISPATCH_COMMIT_AMBIGUOUS)
        }
        val correlation = try {
            CallbackCorrelation(
                dispatching.operationId,
                dispatching.messageId,
                dispatching.subscriptionId,
                dispatching.transactionId,
            )
        } catch (e: IllegalArgumentException) {
            null
        }
        if (correlation == null) {
            return failAfterDispatch(dispatching, FailureCause.DISPATCH_COMMIT_AMBIGUOUS)
        }
        // Once submission begins it must not be abandoned half-way by cancellation.
        return withContext(NonCancellable) {
            // callbackRegistrar performs the submission, and its result is returned unchanged.
            callbackRegistrar.dispatch(identity, dispatching, correlation)
        }
    }

    /**
     * Clears any recorded delivery issue for the message, then journals ConfirmIssueCleared. An
     * offline, refusing or stale issue store leaves the journal unchanged and rejects with
     * IssueNotRecorded.
     */
    suspend fun clearDeliveryIssue(operation: OutgoingMmsOperation): ProcessingResult {
        when (issueStore.clear(operation.messageId)) {
            is IssueStoreOk -> Unit
            IssueStoreOffline, IssueStoreRefused, IssueStoreStale ->
                return OperationRejected(operation, IssueNotRecorded)
        }
        return applyMutation(operation, ConfirmIssueCleared(operation.version))
    }

    /**
     * Ninth state (ordinal 8): marks the provider message failed. An MMSC failure finalizes with
     * the send confirmation. Other outcomes first require a non-negative subscription, transaction
     * text with the outgoing prefix and a valid suffix, and a positive message id, and then write
     * the failure inside a provider write.
     */
    suspend fun markFailed(operation: OutgoingMmsOperation): ProcessingResult {
        val result = if (operation.outcome != TerminalOutcome.FAILED_BY_MMSC) {
            val subscriptionId = operation.subscriptionId
            val transactionId = operation.transactionId
            val invalid: InvalidArgument? = if (subscriptionId < 0) {
                InvalidArgument("expectedSubscriptionId", "Expected subscription ID must be non-negative")
            } else {
                val text = try {
                    transactionId.asText()
                } catch (e: IllegalArgumentException) {
                    null
                }
                if (text == null) {
                    InvalidArgument("expectedTransactionId", "Expected transaction ID is not lossless text")
                } else {
                    val token: TransactionToken? = run {
                        val kind: TokenKind
                        val suffix: String
                        // The prefix selects the token kind: "jmd-x" is DRAFT with suffix "x" and
                        // "jm-x" is OUTGOING with suffix "x". Other text yields no token, and so
                        // does a suffix that OperationIdFormat rejects.
                        if (text.startsWith("jmd-")) {
                            kind = TokenKind.DRAFT
                            suffix = text.substring(4)
                        } else if (text.startsWith("jm-")) {
                            kind = TokenKind.OUTGOING
                            suffix = text.substring(3)
                        } else {
                            return@run null
                        }
                        if (OperationIdFormat.isValid(suffix)) TransactionToken(kind, suffix) else null
                    }
                    // Only OUTGOING tokens pass; a DRAFT token or no token becomes an invalid
                    // argument, reported as ProviderFailure without touching the provider.
                    if (token?.kind != TokenKind.OUTGOING) {
                        InvalidArgument(
                            "expectedTransactionId",
                            "Expected transaction ID is not an exact Larkspur outgoing token",
                        )
                    } else {
                        null
                    }
                }
            }
            if (invalid != null) {
                ProviderFailure(invalid)
            } else {
                val messageId = operation.messageId
                if (messageId <= 0L) {
                    invalidArgument("messageId", "Message ID must be positive")
                } else {
                    // The locked update runs inside runWrite under a label naming the operation.
                    providerStore.runWrite("mark MMS send failed") {
                        providerStore.markSendFailedLocked(messageId, subscriptionId, transactionId)
                    }
                }
            }
        } else {
            // An MMSC failure finalizes as FAILED from the journaled confirmation; if there is
            // none, the result is missingIdentity.
            val request = finalizeRequest(operation, FinalStatus.FAILED) ?: return missingIdentity(operation)
            providerStore.finalize(request)
        }
        return when (result) {
            is ProviderSuccess -> clearDeliveryIssue(operation)
            is ProviderFailure -> {
                // For a failure before submission, a message that is gone, not outgoing, not owned
                // or already final needs no marking, so the issue is cleared as on success.
                if (operation.outcome == TerminalOutcome.FAILED_BEFORE_SUBMISSION) {
                    val error = result.error
                    if (error is MessageNotFound ||
                        error is MessageNotOutgoing ||
                        error is MessageNotOwned ||
                        error is MessageAlreadyFinal
                    ) {
                        return clearDeliveryIssue(operation)
                    }
                }
                val error = result.error
                // Unavailability pauses; every other provider error rejects without changing the
                // journal.
                if (error == ProviderUnavailable) {
                    OperationPaused(operation, currentReadiness())
                } else {
                    OperationRejected(operation, ProviderProblem(error))
                }
            }
        }
    }

    /**
     * Eighth state (ordinal 7): finalizes the provider message as SENT from the journaled
     * confirmation, then clears any delivery issue; provider unavailability pauses.
     */
    suspend fun markSent(operation: OutgoingMmsOperation): ProcessingResult {
        val request = finalizeRequest(operation, FinalStatus.SENT) ?: return missingIdentity(operation)
        return when (val result = providerStore.finalize(request)) {
            is ProviderSuccess -> clearDeliveryIssue(operation)
            is ProviderFailure -> {
                val error = result.error
                if (error == ProviderUnavailable) {
                    OperationPaused(operation, currentReadiness())
                } else {
                    OperationRejected(operation, ProviderProblem(error))
                }
            }
        }
    }

    /**
     * Journals FailUncertain with a local cause instead of scheduling a retry; the dispatch and
     * callback paths use it once dispatch has begun.
     */
    suspend fun failAfterDispatch(operation: OutgoingMmsOperation, cause: FailureCause): ProcessingResult {
        val failure = LocalFailure(cause)
        return applyMutation(operation, FailUncertain(operation.version, failure))
    }

    /**
     * Common versioned mutation: applied and already applied both advance, and anything else is
     * rejected with no fallback problem.
     */
    suspend fun applyMutation(operation: OutgoingMmsOperation, mutation: JournalMutation): ProcessingResult =
        when (val result = journal.mutate(operation.operationId, mutation)) {
            is MutationApplied -> OperationAdvanced(result.operation)
            is MutationAlreadyApplied -> OperationAdvanced(result.operation)
            else -> rejectMutation(operation, result, null)
        }

    /** Handles a callback whose operation cannot be trusted: the delivery issue is recorded and the callback cleared. */
    suspend fun handleOrphanCallback(
        callback: PersistedCallback,
        correlation: CallbackCorrelation,
    ): ProcessingResult {
        // Recording runs under outgoingAdmissionLock, the same lock recoverOperationFromCallback
        // uses for journal starts, and only while storesReady accepts all three stores; null means
        // they were not ready.
        val recorded = outgoingAdmissionLock.withLock {
            if (!storesReady(journal, issueStore, mailbox)) {
                null
            } else {
                // The issue is recorded as ORPHAN_CALLBACK_JOURNAL_UNAVAILABLE whichever path led
                // here.
                issueStore.record(
                    correlation.messageId,
                    correlation.subscriptionId,
                    correlation.transactionId,
                    FailureCause.ORPHAN_CALLBACK_JOURNAL_UNAVAILABLE,
                )
            }
        }
        if (recorded == null) {
            return OperationRejected(null, StoresUnavailable)
        }
        // The callback is cleared only after the issue is stored. An offline store rejects with
        // IssueStoreUnavailable, a refusing or stale one with IssueNotRecorded, and in both cases
        // the mailbox entry is left untouched.
        return when (recorded) {
            is IssueStoreOk -> clearCallback(callback.identity)
            IssueStoreOffline -> OperationRejected(null, IssueStoreUnavailable)
            IssueStoreRefused, IssueStoreStale -> OperationRejected(null, IssueNotRecorded)
        }
    }

    /**
     * Tenth state (ordinal 9): applies a recorded callback first, then stores the local failure
     * cause as a delivery issue and journals ConfirmIssueRecorded. A failure that is not a
     * LocalFailure counts as missingIdentity.
     */
    suspend fun recordDeliveryIssue(operation: OutgoingMmsOperation): ProcessingResult {
        applyRecordedCallback(operation, false)?.let { return it }
        val failure = operation.failure
        val localFailure = if (failure is LocalFailure) failure else null
        val cause = localFailure?.code ?: return missingIdentity(operation)
        val recorded = issueStore.record(operation.messageId, operation.subscriptionId, operation.transactionId, cause)
        val issue = when (recorded) {
            is IssueStoreOk -> recorded.value
            IssueStoreOffline -> return OperationRejected(operation, IssueStoreUnavailable)
            IssueStoreRefused, IssueStoreStale -> return OperationRejected(operation, IssueNotRecorded)
        }
        // The returned IssueRecorded pairs the journaled operation with the stored issue.
        return when (val result = journal.mutate(operation.operationId, ConfirmIssueRecorded(operation.version))) {
            is MutationApplied -> IssueRecorded(result.operation, issue)
            is MutationAlreadyApplied -> IssueRecorded(result.operation, issue)
            else -> rejectMutation(operation, result, null)
        }
    }

    /**
     * First state (ordinal 0): promotes the text draft named by the promotion evidence. The
     * snapshot must verify against the evidence and policy, and the SMS draft shadow must be
     * unchanged. The reconciliation must publish exactly the evidence, and a re-read must still
     * verify before RecordPromotion is journaled.
     */
    suspend fun promoteDraft(operation: OutgoingMmsOperation): ProcessingResult {
        val evidence = operation.promotion ?: return missingIdentity(operation)
        val snapshot = when (val read = draftRepository.read(evidence)) {
            is DraftSuccess -> read.value
            is DraftFailure -> return draftStoreFailure(operation, read.error)
        }
        val policy = when (val lookup = policyResolver.resolve(operation.subscriptionId)) {
            is PolicyResolved -> lookup.policy
            is PolicyDenied -> {
                val reason = lookup.reason
                // Unlike stageFinalPdu, a hard policy denial rejects here instead of scheduling a
                // retry.
                if (reason !is PolicyDeferred && reason != PolicyNotReady) {
                    return OperationRejected(operation, PolicyProblem(lookup.reason))
                }
                return OperationPaused(operation, currentReadiness())
            }
        }
        when (val check = verifyStagedIntent(snapshot, evidence, policy, composer)) {
            StagedIntentIntact -> Unit
            is StagedIntentBroken -> return rejectStagedIntent(operation, check.mismatch)
        }
        when (val shadow = shadowVerifier.verify(evidence)) {
            DraftShadowUnchanged -> Unit
            DraftShadowChanged -> return OperationRejected(
                operation,
                InconsistencyProblem("The exact SMS draft shadow changed before MMS promotion"),
            )
            is DraftShadowCheckFailed -> return OperationRejected(operation, DraftShadowProblem(shadow.error))
        }
        // When the draft repository reports a reason it is unavailable, no transaction is started
        // and that reason goes through draftStoreFailure.
        val notReady = unavailableReason(draftRepository)
        val reconciled = if (notReady != null) {
            DraftFailure(notReady)
        } else {
            runTransaction(draftRepository, "reconcile MMS text draft promotion") {
                draftRepository.reconcilePromotion(evidence)
            }
        }
        val publication = when (reconciled) {
            is DraftSuccess -> reconciled.value
            is DraftFailure -> return draftStoreFailure(operation, reconciled.error)
        }
        val draft = evidence.draft
        // All six published fields must equal the evidence; a difference in any one, such as text
        // length, rejects the promotion.
        if (publication.messageId != draft.messageId ||
            publication.subscriptionId != draft.subscriptionId ||
            publication.address != evidence.address ||
            publication.partCount != evidence.partCount ||
            publication.textLength != evidence.textLength ||
            publication.contentHash != evidence.contentHash
        ) {
            return OperationRejected(
                operation,
                InconsistencyProblem("Provider promotion publication does not match durable evidence"),
            )
        }
        // The re-read checks the draft as it stands after reconciliation, not the snapshot taken
        // before the transaction.
        val refreshed = when (val reread = draftRepository.read(evidence)) {
            is DraftSuccess -> reread.value
            is DraftFailure -> return draftStoreFailure(operation, reread.error)
        }
        when (val recheck = verifyStagedIntent(refreshed, evidence, policy, composer)) {
            StagedIntentIntact -> Unit
            is StagedIntentBroken -> return rejectStagedIntent(operation, recheck.mismatch)
        }
        val mutation = RecordPromotion(operation.version, publication)
        return when (val result = journal.mutate(operation.operationId, mutation)) {
            is MutationApplied -> OperationAdvanced(result.operation)
            is MutationAlreadyApplied -> OperationAdvanced(result.operation)
            else -> rejectMutation(operation, result, null)
        }
    }

    /**
     * Unavailable or locked draft stores pause with the current readiness; every other draft error
     * rejects the operation.
     */
    fun draftStoreFailure(operation: OutgoingMmsOperation, error: DraftStoreError): ProcessingResult {
        if (error != DraftStoreUnavailable && error != DraftStoreLocked) {
            return OperationRejected(operation, DraftStoreProblem(error))
        }
        return OperationPaused(operation, currentReadiness())
    }

    /**
     * Quarantines an uncorrelated callback and then clears it as clearCallback does; a refused or
     * conflicting quarantine, or a mailbox failure, rejects with no operation and leaves the
     * callback in place.
     */
    suspend fun quarantineCallback(callback: PersistedCallback): ProcessingResult =
        when (val result = mailbox.quarantine(callback.identity)) {
            Quarantined, AlreadyQuarantined, QuarantineNotNeeded -> clearCallback(callback.identity)
            QuarantineRefused, QuarantineConflict -> OperationRejected(
                null,
                InconsistencyProblem("Uncorrelated outgoing callback could not be quarantined"),
            )
            is QuarantineFailed -> OperationRejected(null, MailboxProblem(result.error))
        }
}
