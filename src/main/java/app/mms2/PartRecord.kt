/*
 * Wraps a text-draft part row and optional binary bytes as a promotion body, which counts as a
 * part-file candidate only while copyingBinary is true.
 */
package app.mms2

internal data class PartRecord(
    val row: TextDraftPartRow,
    val binaryData: ByteArray? = null,
    val copyingBinary: Boolean = false,
) : PromotionBody {
    override val partFileCandidate: Boolean get() = copyingBinary
    override val subscriptionIdValue: Int? get() = row.subscriptionIdValue
    override fun toString(): String =
        "Part(row=$row, binaryData=${binaryData.contentToString()}, copyingBinary=$copyingBinary)"
}
