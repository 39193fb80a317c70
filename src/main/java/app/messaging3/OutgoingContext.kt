/*
 * Internal data class wrapping one GroupMmsComposerLeaseTarget, compared by that target alone.
 */
package app.messaging3

internal data class OutgoingContext(val target: GroupMmsComposerLeaseTarget)
