/*
 * Describes one MMS part by its id, owning message, sequence, content headers and binary data
 * source.
 */
package app.mms2

/**
 * The semantic metadata of one MMS part. Every field participates in equality.
 */
data class MmsPartMetadata(
    val id: Long,
    val messageId: Long,
    val sequence: Int,
    val contentType: String,
    val charsetMibEnum: Int?,
    val name: String?,
    val filename: String?,
    val contentId: String?,
    val contentLocation: String?,
    val data: BinarySource,
) {
    /**
     * Prints every field in declaration order. The data source is shown through its own toString.
     */
    override fun toString(): String =
        "MmsPartMetadata(id=$id, messageId=$messageId, sequence=$sequence, " +
            "contentType=$contentType, charsetMibEnum=$charsetMibEnum, name=$name, " +
            "filename=$filename, contentId=$contentId, contentLocation=$contentLocation, data=$data)"
}
