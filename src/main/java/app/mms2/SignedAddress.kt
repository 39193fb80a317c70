/*
 * Wraps an address signature as a PartResult, printed as Address(signature=…).
 */
package app.mms2

internal data class SignedAddress(
    val signature: AddressSignature
) : PartResult {
    override fun toString(): String = "Address(signature=$signature)"
}
