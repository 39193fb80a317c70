/*
 * Wraps one inputs value and prints it as Valid(inputs=...).
 */
package app.mms.details

import details.MessageIdInputs as ValidatedInputs

data class ValidResult(
	val inputs: ValidatedInputs,
) {
	override fun toString(): String = "Valid(inputs=$inputs)"
}
