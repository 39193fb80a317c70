package images

import android.net.Uri
import app.composer.image.ContentDigest
import app.composer.image.RejectionReason
import app.composer.image.StoreAccessor
import app.composer.image.BlobState
import app.composer.image.LeaseResolved
import app.composer.image.OutgoingReleased
import app.composer.image.ProviderAdopted
import lease.StagedImageSource

/** Where a reservation's image came from, the lease id it is kept under and why its copy failed, if it did. */
internal data class ReservationDetails(
    val sourceUri: Uri,
    val part: Long,
    val imageId: ImageLeaseId,
    val error: RejectionReason?,
)

/** A provider image (MMS part) a reservation is backed by. */
data class ProviderImage(val id: Long)

/**
 * An image reserved in the lease store for a draft. [state] is its lease state in the journal,
 * [identity] the SHA-256 of its bytes and [contentId] the draft part it stands for.
 */
internal sealed class ImageReservation {
    abstract val details: ReservationDetails
    abstract val state: StoreAccessor
    abstract val identity: ContentDigest?
    abstract val contentId: String?
    abstract val image: ProviderImage
}

/** Held in the private store only. */
internal data class PrivateReservation(
    override val details: ReservationDetails,
    override val state: StoreAccessor,
    override val identity: ContentDigest?,
    override val contentId: String?,
    override val image: ProviderImage,
) : ImageReservation()

/** Already backed by the provider's copy of the image. */
internal data class ProviderBackedReservation(
    override val details: ReservationDetails,
    override val state: StoreAccessor,
    override val identity: ContentDigest?,
    override val contentId: String?,
    override val image: ProviderImage,
) : ImageReservation()

/** Its lease was released: nothing to adopt. */
internal data class ReleasedReservation(
    override val details: ReservationDetails,
    override val state: StoreAccessor,
    override val identity: ContentDigest?,
    override val contentId: String?,
    override val image: ProviderImage,
) : ImageReservation()

/** The image could not be copied: [details] says why. */
internal data class FailedReservation(
    override val details: ReservationDetails,
    override val state: StoreAccessor,
    override val identity: ContentDigest?,
    override val contentId: String?,
    override val image: ProviderImage,
) : ImageReservation()

/** The store reserved the image: [value] is the reservation. */
internal data class LeaseStored(val value: ImageReservation)

/**
 * The store's answer to reserving [staged]: a resolved lease becomes [LeaseStored] (provider backed
 * once adopted, released once its outgoing copy is released, private otherwise); any other answer
 * is returned as it is.
 */
internal fun reservationOf(staged: StagedImageSource, result: BlobState): Any {
    val state = (result as? LeaseResolved)?.value as? StoreAccessor ?: return result
    val details = ReservationDetails(staged.sourceUri, staged.part, ImageLeaseId(staged.part), null)
    val image = ProviderImage(staged.part)
    return LeaseStored(
        when (state) {
            is ProviderAdopted -> ProviderBackedReservation(details, state, null, null, image)
            is OutgoingReleased -> ReleasedReservation(details, state, null, null, image)
            else -> PrivateReservation(details, state, null, null, image)
        },
    )
}
