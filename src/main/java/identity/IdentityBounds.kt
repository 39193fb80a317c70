package identity

/**
 * The provider's bound on an address identity (canonical_addresses.address): at most 2048 chars,
 * the same figure as the provider's UTF-8 byte bound on a normalized recipient.
 */
object IdentityBounds {
    const val MAX_IDENTITY_CHARS = 2048

    /** True when [address] fits the provider's identity bound. */
    @JvmStatic
    fun fitsProviderBound(address: String): Boolean = address.length <= MAX_IDENTITY_CHARS

    /** The same check under the name the draft promoter gives it. */
    @JvmStatic
    fun isWithinBound(address: String): Boolean = fitsProviderBound(address)
}
