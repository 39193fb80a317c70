/*
 * Address row with its role and raw text; the resolved address, charset, error and type may be
 * null.
 */
package app.mms2

import app.mms3.AddressType2

data class MmsAddress(
    val id: Long,
    val role: AddressHeaderField,
    val address: String?,
    val rawAddress: String,
    val charsetMibEnum: Int?,
    val unresolvedReason: AddressErrorKind?,
    val addressType: AddressType2?,
)
