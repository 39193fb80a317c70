/*
 * Preparation outcome that carries a callback reason; its toString prints the name
 * CallbackPreparation.
 */
package app.mms

import mms.staging.CallbackReason

data class CallbackPreparation2(val reason: CallbackReason) : PreparationOutcome {
    override fun toString(): String = "CallbackPreparation(reason=$reason)"
}
