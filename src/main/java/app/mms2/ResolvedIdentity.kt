/*
 * Wraps a self-address identity as the resolved identity result.
 */
package app.mms2

internal data class ResolvedIdentity(val identity: SelfAddressIdentity) : IdentityResult {
    override fun toString(): String = "Resolved(identity=$identity)"
}
