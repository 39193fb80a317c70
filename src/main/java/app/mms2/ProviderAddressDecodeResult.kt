/*
 * Holds the result of decoding a provider address: the address, an unresolved reason and an
 * address type, each of which may be null. Equality, hashing and toString cover all three fields.
 */
package app.mms2

import app.mms3.AddressType2

class ProviderAddressDecodeResult(
    val address: String?,
    val unresolvedReason: AddressErrorKind?,
    val addressType: AddressType2?,
) {
    /**
     * Each field is compared with null-aware equality, so two results with all fields null are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ProviderAddressDecodeResult) {
            return false
        }
        if (address != other.address) {
            return false
        }
        if (unresolvedReason != other.unresolvedReason) {
            return false
        }
        return addressType == other.addressType
    }

    override fun hashCode(): Int {
        // Null fields hash as 0, keeping hashCode consistent with equals.
        var result = (address?.hashCode() ?: 0)
        result = result * 31 + (unresolvedReason?.hashCode() ?: 0)
        result = result * 31 + (addressType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ProviderAddressDecodeResult(address=$address, unresolvedReason=$unresolvedReason, addressType=$addressType)"
    }
}
