/*
 * A RecoveryFailure listing the validation failure strings found while promoting a draft.
 */
package app.draft

internal data class DraftPromotionValidationFailure(val failures: List<String>) : RecoveryFailure {
    override fun toString(): String = "DraftPromotionValidation(failures=$failures)"
}
