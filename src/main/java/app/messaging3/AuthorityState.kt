/*
 * Pairs a draft authority with an optional lease work sequence number.
 */
package app.messaging3

data class AuthorityState(
    val authority: HasDraft,
    val leaseWorkSequence: Long?,
)
