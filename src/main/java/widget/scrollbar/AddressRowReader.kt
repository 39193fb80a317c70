package widget.scrollbar

import android.database.Cursor
import app.mms2.AddressHeaderField
import app.mms2.AddressSource
import app.mms2.MmsAddress
import app.mms2.MmsCursorHelper
import app.mms2.MmsMalformedProviderRow

/**
 * Reads the rows of MmsCursorHelper.getMessageProjection (an MMS's addr rows); column indexes are
 * resolved once from the cursor. A row that cannot be read exactly fails through MmsCursorHelper.
 */
internal class AddressRowReader(cursor: Cursor, private val subscriptionIdSupported: Boolean) {
    private val id = MmsCursorHelper.getAliasedColumnIndex(cursor, "_id")
    private val messageId = MmsCursorHelper.getAliasedColumnIndex(cursor, "msg_id")
    private val address = MmsCursorHelper.storageColumns(cursor, "jenna_address_identity")
    private val type = MmsCursorHelper.getAliasedColumnIndex(cursor, "type")
    private val charset = MmsCursorHelper.getAliasedColumnIndex(cursor, "charset")
    private val subscriptionId = if (subscriptionIdSupported) MmsCursorHelper.getAliasedColumnIndex(cursor, "sub_id") else -1

    /**
     * The row must belong to [expectedMessageId] and, where rows carry one and [expectedSubscriptionId]
     * is not -1, to that subscription. [source] tells whether a type outside the four headers fails
     * the row or stands for a plain recipient.
     */
    fun readRow(cursor: Cursor, expectedMessageId: Long, expectedSubscriptionId: Int, source: AddressSource): MmsAddress {
        val rowId = MmsCursorHelper.readRequiredPositiveLong(cursor, id, expectedMessageId)
        if (MmsCursorHelper.readNullableLong(cursor, messageId) != expectedMessageId) {
            MmsCursorHelper.fail(MmsMalformedProviderRow(expectedMessageId, "msg_id", "Address row of another message"))
        }
        if (subscriptionIdSupported && expectedSubscriptionId != -1) {
            val rowSubscription = MmsCursorHelper.readNullableInt(cursor, subscriptionId)
            if (rowSubscription != null && rowSubscription != -1 && rowSubscription != expectedSubscriptionId) {
                MmsCursorHelper.fail(MmsMalformedProviderRow(expectedMessageId, "sub_id", "Address row of another subscription"))
            }
        }
        val typeCode = MmsCursorHelper.readRequiredInt(cursor, type, expectedMessageId, "type")
        val role = if (source == AddressSource.HEADER_OR_LEGACY_NEUTRAL && AddressHeaderField.entries.none { it.headerValue == typeCode }) {
            AddressHeaderField.TO
        } else {
            MmsCursorHelper.toAddressRole(typeCode, expectedMessageId)
        }
        val raw = MmsCursorHelper.readExactTextWithByteLimit(cursor, address, expectedMessageId, "address", 2048, 2048)
            ?: MmsCursorHelper.fail(MmsMalformedProviderRow(expectedMessageId, "address", "Address is null"))
        val charsetMibEnum = MmsCursorHelper.readNullableInt(cursor, charset)
        val decoded = MmsCursorHelper.parseAddress(role, raw, charsetMibEnum)
        return MmsAddress(
            id = rowId,
            role = role,
            address = decoded.address,
            rawAddress = raw,
            charsetMibEnum = charsetMibEnum?.takeIf { it != 0 },
            unresolvedReason = decoded.unresolvedReason,
            addressType = decoded.addressType,
        )
    }
}
