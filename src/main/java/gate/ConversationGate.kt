package gate

import app.messaging3.ComposerImageOutgoingFence
import conversation.ReadinessState
import conversation.ReleaseStatus
import thread.LeaseGateState

/**
 * The conversation screen's gate over its composer image work. It holds the key that currently
 * owns the image ([current], its state [active], a value waiting behind it [pending]), the outgoing
 * image authority of a send ([authority], [status]) and the direct MMS recovery session
 * ([snapshot], [runtimeState], [session], counted by [generation]).
 */
class ConversationGate {
    var recipientAuthority: ReadinessState = ReadinessState.PENDING
    var current: Any? = null
    var active: Any? = null
    var pending: Any? = null
    var authority: Any? = null
    var status: Any? = null
    var snapshot: Any? = null
    var runtimeState: LeaseGateState = LeaseGateState.READY
    var session: Any? = null
    var generation = 0L

    /** The outgoing authority as the composer's image removal names it: [authority]. */
    var owner: Any?
        get() = authority
        set(value) {
            authority = value
        }

    /** The outgoing authority's state as the composer's image removal names it: [status]. */
    var state: Any?
        get() = status
        set(value) {
            status = value
        }

    /** [snapshot] still holds the outgoing authority: it is the authority, neither released nor discarded. */
    fun canAccept(snapshot: Any?): Boolean =
        authority == snapshot && status != ReleaseStatus.RELEASED && status != ReleaseStatus.DISCARDED

    /** True while [session] is the live recovery session. */
    fun isCurrent(session: Any?): Boolean = session != null && this.session === session

    /**
     * Ends [session] if it is still the live one and makes the gate ready again; false when another
     * session (or none) holds the gate.
     */
    fun release(session: Any?): Boolean {
        if (!isCurrent(session)) return false
        this.session = null
        runtimeState = LeaseGateState.READY
        return true
    }

    /** The gate lets [snapshot] fall back to SMS only once its recipients are ready and no other snapshot holds it. */
    fun permits(snapshot: Any?): Boolean =
        recipientAuthority == ReadinessState.READY && (this.snapshot == null || this.snapshot == snapshot)

    /** True when [fence] is the outgoing fence the gate is waiting on. */
    fun matches(fence: ComposerImageOutgoingFence): Boolean = pending == fence

    /** Hands [fence] back to the gate, which waits on it again; false while it waits on another fence. */
    fun accept(fence: ComposerImageOutgoingFence): Boolean {
        if (pending != null && pending != fence) return false
        pending = fence
        return true
    }
}
