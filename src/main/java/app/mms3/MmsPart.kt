package app.mms3

/**
 * A single MMS message part; [data] is a snapshot of the bytes passed in.
 */
class MmsPart(
    val contentType: String,
    data: ByteArray,
    val name: String,
    val charset: Int?,
    val contentLocation: String?,
    val contentId: String?,
) {
    /**
     * Copied once, so later writes to the caller's array don't reach this part.
     */
    val data: ByteArray = data.copyOf()
}
