/*
 * Holds a draft's message data. The address and part lists are copied, so later changes to the
 * caller's lists do not show here.
 */
package app.mms2

class MmsDraftMessage(
    val draftRef: TextDraftRevision,
    val threadId: Long,
    addresses: ArrayList<CanonicalAddressRow>,
    val text: String,
    val dateSeconds: Long,
    parts: ArrayList<CanonicalPart>,
) {
    val addresses: List<CanonicalAddressRow> = addresses.toList()
    val parts: List<CanonicalPart> = parts.toList()
}
