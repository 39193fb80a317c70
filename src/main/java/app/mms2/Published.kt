/*
 * Operation state that holds the owned draft candidate that was published.
 */
package app.mms2

internal data class Published(val candidate: OwnedDraftCandidate) : OperationState
