package app.messaging3

import app.composer.image.StoreAccessor
import conversation.AttachmentState

/** The lease holds [imageState] while the blob is still written; [attachment] is the composer's attachment meanwhile. */
internal data class AwaitingBlobResult(
    val imageState: StoreAccessor,
    val attachment: AttachmentState,
) : IntentState
