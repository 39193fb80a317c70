package B1

import app.draft.DeliveryIssueRepository
import app.draft.RecoveryStore
import app.mms2.MmsTextDraftRepository
import app.mms4.MmsUtils
import mms.staging.SharedPrefsCallbackStore

/**
 * The outgoing MMS collaborators of the group MMS composer: the text drafts, the sender, the
 * operation journal, the delivery issues, the transport callbacks and the PDU helpers.
 */
class MessageCoordinator internal constructor(
    val drafts: MmsTextDraftRepository,
    val sender: OutgoingIntentSender,
    val journal: RecoveryStore,
    internal val deliveryIssues: DeliveryIssueRepository,
    internal val callbacks: SharedPrefsCallbackStore,
    val pdu: MmsUtils,
)
