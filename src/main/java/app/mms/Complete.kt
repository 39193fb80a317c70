/*
 * Operation state pairing the operation with a notification result, which may be null.
 */
package app.mms

import app.notification.helpers.NotificationResult

internal data class Complete(val operation: IncomingMmsOperation, val notificationResult: NotificationResult?) : OperationState
