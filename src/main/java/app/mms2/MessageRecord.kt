/*
 * Holds one MMS message's metadata, addresses, parts and display issues, copying each list at
 * construction so later changes to the caller's lists do not show here.
 */
package app.mms2

internal class MessageRecord(
    val messageId: Long,
    val timestampMillis: Long,
    val text: String?,
    val sizeBytes: Long,
    val subId: Long?,
    val priority: Int?,
    val read: Boolean,
    val status: DownloadNotificationState?,
    threadIdentity: ThreadIdentity,
    addresses: List<MmsAddress>,
    parts: List<MmsPartMetadata>,
    displayIssues: List<DisplayIssue>
) {
    val threadIdentity: ThreadIdentity = threadIdentity
    val addresses: List<MmsAddress> = addresses.toList()
    val parts: List<MmsPartMetadata> = parts.toList()
    val displayIssues: List<DisplayIssue> = displayIssues.toList()

    /**
     * Returns the address of the sole FROM entry; null when there is none or more than one.
     */
    val sender: String?
        get() = addresses
            .filter { it.role == AddressHeaderField.FROM }
            .singleOrNull()
            ?.address
}
