/*
 * Holds one address row of an MMS text draft as a data class, so equality and hashing cover all
 * six fields.
 */
package app.mms2

/** Address row of an MMS text draft. */
data class DraftAddressRow(
    val rowId: Long,
    val messageId: Long,
    val address: String,
    val type: Int,
    val charset: Int,
    val subscriptionId: Int?,
) {
    /**
     * The copy keeps messageId, address, type and charset but sets rowId to 0 and subscriptionId
     * to null, so rows differing only in those two fields give equal copies.
     */
    fun copyWithoutRowId(): DraftAddressRow {
        return DraftAddressRow(
            rowId = 0L,
            messageId = messageId,
            address = address,
            type = type,
            charset = charset,
            subscriptionId = null,
        )
    }

    override fun toString(): String {
        return "MmsTextDraftAddressRow(rowId=$rowId, messageId=$messageId, address=$address, type=$type, charset=$charset, subscriptionId=$subscriptionId)"
    }
}
