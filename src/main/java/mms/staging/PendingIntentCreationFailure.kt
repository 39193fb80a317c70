/*
 * CallbackReason holding a RuntimeException, printed as PendingIntentCreation(cause=...).
 */
package mms.staging

internal data class PendingIntentCreationFailure(
    val cause: RuntimeException,
) : CallbackReason {
    override fun toString(): String = "PendingIntentCreation(cause=$cause)"
}
