/*
 * Wraps a caught exception as the failure case of NotificationResult.
 */
package app.notification.helpers

internal data class Failed(val cause: Exception) : NotificationResult
