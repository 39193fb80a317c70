/*
 * A CarrierPolicyError pairing an operation name with its Exception; it keeps the default
 * data-class toString.
 */
package app.draft

internal data class PlatformFailure(val operation: String, val cause: Exception) : CarrierPolicyError
