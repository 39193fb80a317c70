/*
 * Send-progress value pairing an operation with its transport callback identity and a millisecond
 * deadline.
 */
package app.draft

import mms.staging.MmsTransportCallbackIdentity

internal data class AwaitingCallback(
    val operation: Operation,
    val identity: MmsTransportCallbackIdentity,
    val timeoutAtMillis: Long
) : SendProgress
