/*
 * Holds a draft attachment's content type and bytes, comparing and hashing by byte contents;
 * toString shows only the size.
 */
package app.mms2

class DraftAttachment(
    val contentType: String,
    data: ByteArray,
) {
    /**
     * Copied here and again in getData, so changing the caller's array or a returned array never
     * alters the stored bytes.
     */
    private val data = data.copyOf()

    fun getData(): ByteArray = data.copyOf()

    override fun equals(other: Any?): Boolean {
        return other is DraftAttachment &&
            contentType == other.contentType &&
            data.contentEquals(other.data)
    }

    override fun hashCode(): Int = 31 * contentType.hashCode() + data.contentHashCode()

    override fun toString(): String {
        return "MmsTextDraftAttachment(contentType=$contentType, data=<redacted>, sizeBytes=${data.size})"
    }
}
