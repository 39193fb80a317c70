/*
 * A CarrierPolicyError naming the key of a field that was absent.
 */
package app.draft

internal data class MissingFieldFailure(val key: String) : CarrierPolicyError {
    override fun toString(): String = "MissingField(key=$key)"
}
