package lease

import android.net.Uri
import app.mms2.DraftAttachment
import app.mms2.SyncResult
import images.ImageReservation

/** A thread's group MMS draft as the workflow stored it: its recipients, image part and that part's location. */
data class GroupImageDraft(
    val recipients: List<String>,
    val attachment: DraftAttachment?,
    val contentLocation: String?,
)

/** The workflow read the draft; [draft] is null when the thread has none. */
data class DraftLoaded(val draft: GroupImageDraft?)

/** An image waiting in the draft's staging area: where it was picked from and its MMS part id. */
data class StagedImageSource(val sourceUri: Uri, val part: Long)

/** The staging state of a draft that holds a picked image not yet adopted. */
data class StagedImage(val image: StagedImageSource)

/** The draft message the adopted image now belongs to. */
data class AdoptedMessage(val recipients: List<String>)

/** The coordinator moved the reserved image into the draft: [reservation] is now provider backed. */
internal data class ImageAdopted(val reservation: ImageReservation, val message: AdoptedMessage)

/** The coordinator released the adopted image's private copy. */
object ImageReleased

/** The release asked of the gate is the composer's own (remove the image), not a send's. */
object ReleaseRequested

/** The gate did not start a ticket: another target holds it. */
object TicketNotStarted : SyncResult
