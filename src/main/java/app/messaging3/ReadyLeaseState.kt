/*
 * A LeaseResult case wrapping a GroupMmsComposerLeaseTarget, printed as Ready(value=...).
 */
package app.messaging3

internal data class ReadyLeaseState(val value: GroupMmsComposerLeaseTarget) : LeaseResult {
  override fun toString(): String = "Ready(value=$value)"
}
