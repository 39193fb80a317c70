/*
 * Failure carrying the IdentityReason for why an identity is invalid.
 */
package app.mms

internal data class InvalidIdentity(
    val reason: IdentityReason,
) : Failure
