/*
 * Declares the sealed failure-cause family and the variant that wraps a platform exception.
 */
package app.mms

internal sealed interface FailureCause

internal data class PlatformFailure(val cause: Exception) : FailureCause
