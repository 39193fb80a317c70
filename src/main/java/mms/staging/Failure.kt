/*
 * Wraps a RuntimeException as the cause of a failure.
 */
package mms.staging

internal data class Failure(
    val cause: RuntimeException,
)
