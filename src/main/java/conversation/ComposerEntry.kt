package conversation

import app.messaging3.ConversationItem
import app.messaging3.ConversationRef
import app.messaging3.GroupMmsComposerLeaseTarget
import app.messaging3.Lease
import app.messaging3.Marker
import lease.TargetLeaseOwner

/** The composer image [lease] claimed for [owner]'s target: what the gate counts as the shown image. */
data class ActiveLease(val owner: TargetLeaseOwner, val lease: Lease)

/** Answer to entering the gate to acquire a fresh lease for a target. */
sealed interface GateEntry

/** The gate was entered; [lease] holds it until confirmed or released. */
data class GateEntered(val lease: Marker) : GateEntry

/** The ticket is stale or another target holds the gate. */
object GateRejected : GateEntry

/** What a draft's image slot is, looked up by its thread and recipients. */
internal sealed interface DraftImageLookup

/** The draft's image lease target: its binding and the owner key its lease is kept under. */
internal data class DraftImageFound(val image: GroupMmsComposerLeaseTarget) : DraftImageLookup

/** The draft's recipients bind no image lease (a direct thread, or recipients out of bounds). */
internal object DraftImageMissing : DraftImageLookup

/** The composer's load request while its message and image are being sent to [message]. */
data class SendingThreadState(
    override val message: ConversationRef,
    override val index: Int,
    override val count: Int,
    override val offset: Int,
) : ConversationItem
