/*
 * Holds a normalized address value with an optional address type.
 */
package app.mms2

import app.mms3.AddressType2

internal data class Normalized(
    val value: String,
    val addressType: AddressType2?
) : MessageViewHolder
