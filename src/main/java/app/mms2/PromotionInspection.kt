package app.mms2

/**
 * Result of inspecting a promotion: the selected mode, its target and the proof.
 */
internal data class PromotionInspection(
    val mode: HeaderRole,
    val target: PreparedMmsTextDraftTarget,
    val proof: PromotionProof,
) {
    /**
     * Lists all three fields; target and proof print through their own toString.
     */
    override fun toString(): String =
        "PromotionInspection(mode=$mode, target=$target, proof=$proof)"
}
