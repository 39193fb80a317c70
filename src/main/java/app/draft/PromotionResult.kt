package app.draft

/** What checking an inspected promotion against its durable evidence came to: the exact PDU, or why not. */
internal sealed interface PromotionResult

/** The promotion rebuilds to exactly [pdu]. */
internal class ValidPdu(val pdu: ByteArray) : PromotionResult

/** The promotion does not rebuild to its evidence, for [reason]. */
internal data class Failure(val reason: ExactMessageFailure) : PromotionResult

/** The rebuilt PDU is [encodedSize] bytes, over the [maximum] the carrier takes. */
internal data class OversizeResult(val encodedSize: Int, val maximum: Int) : ExactMessageFailure
