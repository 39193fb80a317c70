package app.composer.image

import java.security.MessageDigest

// Names under which callers of the store refer to the same classes.
internal typealias LeaseReservation = ComposerImageLeaseReservation
internal typealias LeaseTargetBinding = ComposerImageLeaseTargetBinding
internal typealias ImageToken = ComposerImageToken
typealias LeaseOwner = LeaseOwnerKey
internal typealias LeaseState = StoreAccessor
internal typealias ProviderPending = RemovingState
internal typealias ComposerImageImportFingerprint = ImageImportFingerprint
internal typealias TargetBindingResult = BindingResolution

/** SHA-256 of image bytes, as 64 lowercase hex characters. */
internal data class ContentDigest(val hex: String) {
    init {
        require(hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' })
    }
}

/** SHA-256 of a provider text body, as 64 lowercase hex characters. */
internal data class BodySha256(val hex: String) {
    init {
        require(hex.length == 64 && hex.all { it in '0'..'9' || it in 'a'..'f' })
    }

    val value: String get() = hex
}

/** A provider text body: its text and the exact UTF-8 bytes it was read from. */
internal class ProviderBody(val reference: String, bytes: ByteArray) {
    val bytes: ByteArray = bytes.copyOf()
    val bodySha256: BodySha256 =
        BodySha256(HexUtils.bytesToHex(MessageDigest.getInstance("SHA-256").digest(this.bytes)))
    val sha256: BodySha256 get() = bodySha256

    override fun equals(other: Any?) = other is ProviderBody && reference == other.reference
    override fun hashCode() = reference.hashCode()
    override fun toString() = "ProviderBody(<redacted>)"
}

/** Which copy of the image an adoption relies on. Stored on disk as 1 and 2. */
internal enum class ImageAuthority { PRIVATE_BLOB, SOURCE_PROVIDER_REVISION }

/** How a metadata removal was decided. */
internal enum class CallbackResult { PLANNED, SUPERSEDING }

/** The evidence that a provider copy of the image was removed. */
internal sealed interface RemovalProof {
    object CallbackIdentity : RemovalProof
    object RemovalUnknown : RemovalProof
}

internal data class MetadataIssue(val record: ComposerImageConfirmation, val mode: CallbackResult) : RemovalProof

/** Source: the image is still on its staging route, with no provider record yet. */
internal object StagingRoute : ProviderSource

/** The lease journal as read from disk. */
internal sealed interface StoreState

/** The journal exists but cannot be read: bad checksum, size, version or entry. */
internal object ReconcileJob : StoreState

/** Results of the lease operations. */
internal object LeaseNotFound : BlobState
internal object LeaseConflict : BlobState
internal object JournalCorrupt : BlobState
internal object IgnoredOutcome : BlobState
internal object ExhaustedOutcome : BlobState
internal data class LeaseResolved(val value: Any?) : BlobState

/** What the private image store holds under a token. */
internal sealed interface BlobLookup
internal class BlobFound(val record: Triple<ComposerImageToken, ImageDescriptor, ByteArray>) : BlobLookup
internal object BlobAbsent : BlobLookup
internal object BlobCorrupt : BlobLookup
internal object BlobLookupFailed : BlobLookup

internal sealed interface BlobDeleteResult
internal data class BlobDeleted(val removed: Boolean) : BlobDeleteResult
internal object BlobDeleteFailed : BlobDeleteResult

/** Results of saving an image into the private store. */
internal interface LeaseResult
internal object LeaseDenied : LeaseResult
internal object LeaseUndecodable : LeaseResult
internal object LeaseExpired : LeaseResult
internal object LeaseUnchanged : LeaseResult
internal object LeaseOther : LeaseResult

/** Results of reading a private record: none, unreadable store path, or an invalid entry. */
internal object FreeResult : ReleaseResult
internal object NoopResult : ReleaseResult
internal object AbsentResult : ReleaseResult

internal interface ReleaseCheck
internal object NothingDone : ReleaseCheck

/** Owner-key derivation failures. */
object InvalidFlowKindFailure : DeriveResult
object InvalidRecipientFailure : DeriveResult
object TooLargeFailure : DeriveResult
object TooManyRecipientsFailure : DeriveResult

/** Results of binding a thread and its recipients. */
interface BindingResolution
object NoTargetResult : BindingResolution
object InvalidRecipientsResult : BindingResolution
object TooLargeResult : BindingResolution

/** Fresh random bytes for image tokens. */
internal object TokenGenerator {
    val random = java.security.SecureRandom()
}

/** Whether a committed lease's private blob still matches what was committed. */
internal sealed interface CommitCheck
internal data class CommitVerified(val committed: BlobCommitted) : CommitCheck
internal data class CommitMissing(val committed: BlobCommitted) : CommitCheck
internal object CommitMismatch : CommitCheck
internal object CommitCheckFailed : CommitCheck

/** The slots of one journal entry; absent values are written as zero-filled slots. */
internal class WireFields(
    val descriptor: ImageDescriptor? = null,
    val bodySha256: BodySha256? = null,
    val body: ProviderBody? = null,
    val exactBody: ProviderBody? = null,
    val source: ProviderSource? = null,
    val output: ComposerImageWriteOutput? = null,
    val output2: ComposerImageWriteOutput? = null,
    val imageAuthority: ImageAuthority? = null,
    val revision: ComposerImageRevision? = null,
    val transferProof: TransferProof? = null,
    val selectedSubscriptionId: Int = -1,
    val promotedAtMillis: Long = 0L,
    val sourceUpdatedAtMillis: Long = 0L,
    val kind: Int = 0,
    val updatedAtMillis: Long = 0L,
)

/** A journal field that may be absent. */
internal class ParsedField<T>(val value: T?)

/** Results of writing a reserved lease's image (leaseAcquire). */
internal typealias LeaseWriteOutcome = ImageWriteResult
internal object DeniedOutcome : ImageWriteResult
internal object UndecodableOutcome : ImageWriteResult
internal object ExpiredOutcome : ImageWriteResult
internal object OtherOutcome : ImageWriteResult
internal object LeaseMismatch : ImageWriteResult
internal object MissingLease : ImageWriteResult
internal object StoreUnavailable : ImageWriteResult

/** Why an image was refused before or while it was stored. */
interface RejectionReason
object UnsupportedUri : RejectionReason
data class UnsupportedMimeType(val mimeType: String?) : RejectionReason
object ImageUnavailable : RejectionReason
object EmptyImage : RejectionReason
object UndecodableImage : RejectionReason

/** Store states that make an import fail. */
object StoreUnavailableFailure : ImageBlobState
object RevisionConflictFailure : ImageBlobState
object TransactionConflictFailure : ImageBlobState
