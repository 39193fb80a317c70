/*
 * Rejection cause holding one state entry per message id; maps are compared by their entries, so
 * two results with the same pairs match whatever order they were inserted in.
 */
package app.mms

import app.draft.RejectionCause
import app.mms.IncomingMmsRepository.Entry as CarrierSendState

class Success(val statesByMessageId: Map<Long, CarrierSendState>) : RejectionCause {
    override fun toString(): String = "Success(" +
        "statesByMessageId=${statesByMessageId})"

    override fun hashCode(): Int {
        return statesByMessageId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Success) return false
        if (statesByMessageId != other.statesByMessageId) return false
        return true
    }
}
