/*
 * Wraps a CarrierPolicyError as a MessageFailure, printed as CarrierPolicyUnavailable(reason=...).
 */
package app.draft

internal data class CarrierPolicyUnavailableFailure(val reason: CarrierPolicyError) : MessageFailure {
    override fun toString(): String = "CarrierPolicyUnavailable(reason=$reason)"
}
