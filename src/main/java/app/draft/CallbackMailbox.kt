/*
 * A ChannelState variant holding a FailureCause; data-class equality compares that single reason.
 */
package app.draft

import mms.staging.FailureCause

internal data class CallbackMailbox(val reason: FailureCause) : ChannelState
