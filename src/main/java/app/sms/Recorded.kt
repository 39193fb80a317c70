/*
 * A StoreResult case that carries a SendOutcome instead of a key.
 */
package app.sms

data class Recorded(
    val outcome: SendOutcome,
) : StoreResult
