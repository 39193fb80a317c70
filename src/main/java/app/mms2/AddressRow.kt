/*
 * Adapts a draft address row as a promotion body that is never a part-file candidate.
 */
package app.mms2

private data class AddressRow(val row: DraftAddressRow) : PromotionBody {
    override val partFileCandidate: Boolean get() = false
    override val subscriptionIdValue: Int? get() = row.subscriptionId
    override fun toString(): String = "Address(row=$row)"
}
