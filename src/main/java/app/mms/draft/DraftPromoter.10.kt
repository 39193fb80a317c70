package app.mms.draft

import credentials.DomException
import credentials.DomExceptionWrapper
import domerror.DomExceptionType
import typeparsing.UnknownTypeException
import android.content.ContentUris
import android.provider.Telephony
import app.mms2.DraftErrorReason
import app.mms2.ImageMatchResult
import app.mms2.MmsPartIo
import app.mms2.MmsTextDraftPromotionEvidence
import app.mms2.MmsTextDraftRepository
import app.mms2.PartResult
import app.mms2.UnexpectedFailure
import failures.throwReason
import java.util.concurrent.CancellationException
import coroutines.Coroutines
import storage.requireOpen

// This file holds part of the draft promoter object: mapping DOM exception type names to
// exceptions, and verifying the promotion image and its bytes. Members used here and declared
// in other parts:
//   fun failPromotionConflict(evidence: MmsTextDraftPromotionEvidence, message: String): Nothing
//   fun failRepositoryError(evidence: MmsTextDraftPromotionEvidence, message: String, reason: DraftErrorReason): Nothing
object DraftPromoter {
    /**
     * Every key is the GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION prefix, then "/", then the type
     * name. The when below compares against these full strings.
     */
    private const val TYPE_ABORT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR"
    private const val TYPE_CONSTRAINT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR"
    private const val TYPE_DATA_CLONE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR"
    private const val TYPE_DATA_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR"
    private const val TYPE_ENCODING_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR"
    private const val TYPE_HIERARCHY_REQUEST_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"
    private const val TYPE_IN_USE_ATTRIBUTE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"
    private const val TYPE_INVALID_CHARACTER_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"
    private const val TYPE_INVALID_MODIFICATION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"
    private const val TYPE_INVALID_NODE_TYPE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"
    private const val TYPE_INVALID_STATE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR"
    private const val TYPE_NAMESPACE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR"
    private const val TYPE_NETWORK_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR"
    private const val TYPE_NO_MODIFICATION_ALLOWED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"
    private const val TYPE_NOT_ALLOWED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR"
    private const val TYPE_NOT_FOUND_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR"
    private const val TYPE_NOT_READABLE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR"
    private const val TYPE_NOT_SUPPORTED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR"
    private const val TYPE_OPERATION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR"
    private const val TYPE_OPT_OUT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR"
    private const val TYPE_QUOTA_EXCEEDED_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"
    private const val TYPE_READ_ONLY_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR"
    private const val TYPE_SECURITY_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR"
    private const val TYPE_SYNTAX_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR"
    private const val TYPE_TIMEOUT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR"
    private const val TYPE_TRANSACTION_INACTIVE_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"
    private const val TYPE_UNKNOWN_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR"
    private const val TYPE_VERSION_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR"
    private const val TYPE_WRONG_DOCUMENT_ERROR = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"

    /**
     * Maps a full DOM exception type string to a DomException. Only an exact match of the whole
     * string counts, so a bare name such as "androidx.credentials.TYPE_ABORT_ERROR" without the
     * prefix takes the fallback path.
     */
    fun fromDomExceptionType(type: String, message: String?): DomException {
        return try {
            // The wrapper is built once, before the when, and every branch shares it. It is built
            // even when the type turns out to be unknown.
            val wrapper = DomExceptionWrapper(DomExceptionType(26), null)
            when (type) {
                TYPE_ABORT_ERROR -> Coroutines.toDomException(DomExceptionType(0), message, wrapper)
                TYPE_CONSTRAINT_ERROR -> Coroutines.toDomException(DomExceptionType(1), message, wrapper)
                TYPE_DATA_CLONE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_DATA_CLONE_ERROR"), message, wrapper)
                TYPE_DATA_ERROR -> Coroutines.toDomException(DomExceptionType(3), message, wrapper)
                TYPE_ENCODING_ERROR -> Coroutines.toDomException(DomExceptionType(4), message, wrapper)
                TYPE_HIERARCHY_REQUEST_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"), message, wrapper)
                TYPE_IN_USE_ATTRIBUTE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"), message, wrapper)
                TYPE_INVALID_CHARACTER_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"), message, wrapper)
                TYPE_INVALID_MODIFICATION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"), message, wrapper)
                TYPE_INVALID_NODE_TYPE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"), message, wrapper)
                TYPE_INVALID_STATE_ERROR -> Coroutines.toDomException(DomExceptionType(10), message, wrapper)
                TYPE_NAMESPACE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NAMESPACE_ERROR"), message, wrapper)
                TYPE_NETWORK_ERROR -> Coroutines.toDomException(DomExceptionType(12), message, wrapper)
                TYPE_NO_MODIFICATION_ALLOWED_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"), message, wrapper)
                TYPE_NOT_ALLOWED_ERROR -> Coroutines.toDomException(DomExceptionType(14), message, wrapper)
                TYPE_NOT_FOUND_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_NOT_FOUND_ERROR"), message, wrapper)
                TYPE_NOT_READABLE_ERROR -> Coroutines.toDomException(DomExceptionType(16), message, wrapper)
                TYPE_NOT_SUPPORTED_ERROR -> Coroutines.toDomException(DomExceptionType(17), message, wrapper)
                TYPE_OPERATION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_OPERATION_ERROR"), message, wrapper)
                TYPE_OPT_OUT_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_OPT_OUT_ERROR"), message, wrapper)
                TYPE_QUOTA_EXCEEDED_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"), message, wrapper)
                TYPE_READ_ONLY_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_READ_ONLY_ERROR"), message, wrapper)
                TYPE_SECURITY_ERROR -> Coroutines.toDomException(DomExceptionType(22), message, wrapper)
                TYPE_SYNTAX_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_SYNTAX_ERROR"), message, wrapper)
                TYPE_TIMEOUT_ERROR -> Coroutines.toDomException(DomExceptionType(24), message, wrapper)
                TYPE_TRANSACTION_INACTIVE_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"), message, wrapper)
                TYPE_UNKNOWN_ERROR -> Coroutines.toDomException(DomExceptionType(26), message, wrapper)
                TYPE_VERSION_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_VERSION_ERROR"), message, wrapper)
                TYPE_WRONG_DOCUMENT_ERROR -> Coroutines.toDomException(DomExceptionType("androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"), message, wrapper)
                else -> throw UnknownTypeException()
            }
        } catch (error: UnknownTypeException) {
            DomExceptionWrapper(0, type, message)
        }
    }

    /**
     * Verifies a promotion image using the part's own binaryData as the proof bytes.
     */
    suspend fun verifyPromotionImage(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        part: PartResult,
        operation: String,
    ) {
        // failPromotionConflict returns Nothing, so bytes is non-null past this point. A part
        // without binary data is a conflict, not a repository error.
        val bytes = part.binaryData ?: failPromotionConflict(
            evidence,
            "Promotion image proof is unavailable",
        )
        verifyPromotionBytes(repo, evidence, part, bytes, operation)
    }

    fun currentThreadId(): Long {
        return Thread.currentThread().id
    }

    /**
     * Checks the given bytes against the stored MMS part. This returns normally only when the
     * provider reports MATCH; every other outcome throws.
     */
    suspend fun verifyPromotionBytes(
        repo: MmsTextDraftRepository,
        evidence: MmsTextDraftPromotionEvidence,
        part: PartResult,
        bytes: ByteArray,
        operation: String,
    ) {
        // Null or empty provider storage stops verification before any provider I/O happens.
        if (part.part.providerStorage.isNullOrEmpty()) {
            failPromotionConflict(evidence, "Promotion image provider storage is unavailable")
        }
        val match = try {
            // Fails before the content resolver is touched if the repository is already closed.
            repo.requireOpen()
            MmsPartIo.signPart(
                repo.contentResolver,
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, part.part.partId),
                bytes,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so coroutine cancellation is not reported as an
            // UnexpectedFailure. This catch must stay before catch (Exception), because
            // CancellationException is itself an Exception and would otherwise be swallowed there.
            throw error
        } catch (error: Exception) {
            // Any other provider or I/O failure while signing is wrapped with the operation name.
            // No match result is produced in that case.
            throwReason(UnexpectedFailure(operation, error))
        }
        // The repository is checked again after the provider call. If it closed while signing,
        // this fails here and no mismatch is reported for a closed repository.
        repo.requireOpen()
        // Every result other than MATCH counts as changed bytes. That is reported as a repository
        // error with PROMOTION_EVIDENCE_MISMATCH, unlike missing proof or storage, which are
        // reported as promotion conflicts.
        if (match != ImageMatchResult.MATCH) {
            failRepositoryError(
                evidence,
                "Promotion image bytes changed during $operation",
                DraftErrorReason.PROMOTION_EVIDENCE_MISMATCH,
            )
        }
    }

}
