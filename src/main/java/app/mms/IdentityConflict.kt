/*
 * Failure pairing an authoritative operation with a conflicting proposed one.
 */
package app.mms

internal sealed interface Failure

internal data class IdentityConflict(
    val authoritative: IncomingMmsOperation,
    val proposed: IncomingMmsOperation,
) : Failure
