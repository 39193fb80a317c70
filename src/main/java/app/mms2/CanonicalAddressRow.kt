/*
 * Holds one address row: its id, raw address and normalized address.
 */
package app.mms2

data class CanonicalAddressRow(
    val id: Long,
    val rawAddress: String,
    val normalizedAddress: String,
)
