/*
 * A CarrierPolicyError recording a field key together with the expected and actual type names as
 * plain strings.
 */
package app.draft

internal data class WrongFieldTypeFailure(
    val key: String,
    val expected: String,
    val actual: String,
) : CarrierPolicyError {
    override fun toString(): String = "WrongFieldType(key=$key, expected=$expected, actual=$actual)"
}
