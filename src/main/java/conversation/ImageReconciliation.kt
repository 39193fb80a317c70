package conversation

import app.composer.image.ImageDescriptor
import app.composer.image.LeaseHandle
import app.messaging3.ComposerTarget
import app.messaging3.IntentState
import app.messaging3.LoadError

/** What reconciling the composer image with its lease came to (ConversationActivity.handleSendResult). */
typealias ImageReconciliation = IntentState

/** The reason a reconciliation failed; LEASE_MISSING marks the lease as gone. */
typealias ImageLeaseResult = LoadError

/** The lease is still open: [imageState] keeps its reservation and token. */
internal data class LeaseRetained(val imageState: LeaseHandle) : IntentState

/** The image of [target] is committed as [blob] and ready to send. */
internal data class ReadyAttachment(val target: ComposerTarget, val blob: ImageDescriptor) : AttachmentState
