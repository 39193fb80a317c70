/*
 * Builds message rows from provider cursor data and adds display warnings to their issue lists.
 * Every warning comes from MmsCursorHelper.createDisplayWarning; a helper adds it always, only
 * when a value was truncated, or only when no warning of that kind is in the list yet. Address and
 * part conversions fill MmsAddress and MmsPartMetadata, and a part's bytes are either inline text
 * or a provider content URI. The cursor and page checks stop on malformed data by throwing
 * IllegalStateException through error.
 */
package app.mms2

import android.content.ContentUris
import android.database.Cursor
import android.provider.Telephony
import kotlinx.coroutines.sync.Mutex

/**
 * Top-level lock. Code that holds it through withLock runs one holder at a time.
 */
val mutex = Mutex()

/**
 * Appends a header-preview-unavailable warning for column sub to the issues of the copied record.
 * Each call adds one more warning, so calling it twice gives two.
 */
fun MessageRecord.withSubjectItem(): MessageRecord =
    copy(
        issues = issues + MmsCursorHelper.createDisplayWarning(
            messageId = this.id,
            column = "sub",
            errorKind = ProviderRowError.HEADER_PREVIEW_UNAVAILABLE,
        ),
    )

fun ConstraintFailure.toTextItem(): MmsProviderRowIssue =
    MmsProviderRowIssue(
        this.messageId,
        this.field,
        this.detail,
    )

fun addTruncatedWarning(
    items: MutableList<MmsProviderRowIssue>,
    value: CursorValue,
    messageId: Long,
    field: String,
) {
    // Only a truncated value gets a warning; otherwise the list is left as it is.
    if (value.truncated) {
        items.add(
            MmsCursorHelper.createDisplayWarning(
                messageId = messageId,
                column = field,
                errorKind = ProviderRowError.DISPLAY_VALUE_TRUNCATED,
            ),
        )
    }
}

fun ComputedAddress.toMessageRow(messageId: Long): MmsAddress =
    MmsAddress(
        messageId = messageId,
        role = role,
        address = address,
        rawAddress = rawAddress,
        charsetMibEnum = charsetMibEnum,
        unresolvedReason = unresolvedReason,
        addressType = addressType,
    )

fun PartRow.toPartRow(
    partRowId: Long,
    messageId: Long,
): MmsPartMetadata {
    // Non-null text becomes inline text. Null text falls back to a provider URI with the part row
    // id appended, so id 7 gives the part content URI ending in /7.
    val bytes =
        text?.let {
            InlineText(it, false)
        } ?: ProviderBinary(
            contentUri =
                ContentUris.withAppendedId(Telephony.Mms.Part.CONTENT_URI, partRowId),
        )
    return MmsPartMetadata(
        partRowId,
        messageId,
        sequence,
        contentType,
        charset,
        name,
        fileName,
        contentId,
        contentLocation,
        bytes,
    )
}

// Header field code for each address role.
fun AddressRole.toResultCode(): Int =
    when (this) {
        AddressRole.FROM -> 137
        AddressRole.TO -> 151
        AddressRole.CC -> 130
        AddressRole.BCC -> 129
    }

fun addTextItemIfAbsent(
    items: MutableList<MmsProviderRowIssue>,
    messageId: Long,
    warning: ProviderRowError,
) {
    @Suppress("ReplaceNegatedIsEmptyWithIsNotEmpty")
    if (!items.none { it.kind == warning }) return
    items +=
        MmsCursorHelper.createDisplayWarning(
            messageId = messageId,
            column = Telephony.Mms.Part.TEXT,
            errorKind = warning,
        )
}

/**
 * Builds no part: it returns a PartFailure that wraps the content type and the text as invalid
 * input.
 */
fun newTextPart(
    contentType: String,
    text: String,
): PartFailure =
    PartFailure(
        MmsInvalidInput(contentType, text),
    )

/**
 * Advances the cursor one row. It returns false when no row is left and true when the row holds a
 * valid id; otherwise it throws IllegalStateException with the given message.
 */
fun Cursor.requireValidRow(message: String): Boolean {
    val messageIdColumn = getColumnIndex("robin_action_scalar_" + "_id")
    // This check runs before the cursor moves, so a missing column throws even when the cursor is
    // empty.
    if (messageIdColumn < 0) error(message)
    if (!moveToNext()) return false
    // A null value or a value that is not a string becomes null here, so it fails the check below;
    // for example an empty id or one of 21 characters throws.
    val messageId = if (!isNull(messageIdColumn) && getType(messageIdColumn) == Cursor.FIELD_TYPE_STRING) {
        getString(messageIdColumn)
    } else {
        null
    }
    // Only non-empty string ids of at most 20 characters are accepted.
    if (messageId.isNullOrEmpty() || getString(messageIdColumn).length > 20) {
        error(message)
    }
    return true
}

/**
 * Returns null when count is below expected; for example, count 3 with expected 5 gives null.
 */
fun LoadResult.findMessageId(expected: Int): Long? {
    if (count < expected) return null
    val providerIds = messages.map { it.id }
    val issueIds = issues.mapNotNull { it.messageId }
    // Provider message ids come first. The first non-null issue id is used only when there are no
    // messages, and it throws when neither list yields an id.
    return (providerIds + issueIds).firstOrNull() ?: error("page malformed MMS provider rows")
}

/** Compares the message fields of both records; the row id is not compared. */
fun MessageRecord.sameMessageFields(other: MessageRecord): Boolean =
    threadId == other.threadId && subject == other.subject && body == other.body &&
        sender == other.sender && dateSeconds == other.dateSeconds &&
        dateSentSeconds == other.dateSentSeconds &&
        contentType == other.contentType && messageClass == other.messageClass &&
        transactionId == other.transactionId &&
        readStatus == other.readStatus && readReport == other.readReport &&
        deliveryReport == other.deliveryReport && priority == other.priority &&
        messageBox == other.messageBox &&
        retrieveStatus == other.retrieveStatus &&
        retrieveText == other.retrieveText && responseText == other.responseText &&
        messageType == other.messageType && version == other.version &&
        charset == other.charset && size == other.size && expiry == other.expiry
