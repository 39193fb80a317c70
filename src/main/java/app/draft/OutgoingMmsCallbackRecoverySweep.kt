/*
 * Holds two Boolean flags and an insertion-ordered, duplicate-free set of operation tokens.
 */
package app.draft

import mms.staging.OperationToken

internal data class OutgoingMmsCallbackRecoverySweep(

    val allRecordsHandled: Boolean,

    val madeMailboxProgress: Boolean,

    val operationTokensToSchedule: LinkedHashSet<OperationToken>,
)
