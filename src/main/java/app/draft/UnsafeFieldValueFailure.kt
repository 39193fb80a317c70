/*
 * A CarrierPolicyError naming a field key and why its value was refused.
 */
package app.draft

internal data class UnsafeFieldValueFailure(val key: String, val detail: String) : CarrierPolicyError {
    override fun toString(): String = "UnsafeFieldValue(key=$key, detail=$detail)"
}
