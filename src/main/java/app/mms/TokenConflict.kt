/*
 * Failure holding an authoritative operation and a proposed one, a separate case from
 * IdentityConflict.
 */
package app.mms

internal data class TokenConflict(
    val authoritative: IncomingMmsOperation,
    val proposed: IncomingMmsOperation,
) : Failure
