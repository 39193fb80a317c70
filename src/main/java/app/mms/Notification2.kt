/*
 * Failure detail that wraps a result from the notification helpers.
 */
package app.mms

import app.notification.helpers.NotificationResult

internal data class Notification2(val result: NotificationResult) : FailureDetail
