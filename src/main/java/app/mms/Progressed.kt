/*
 * Operation state pairing a non-null operation with an optional NotificationResult.
 */
package app.mms

import app.notification.helpers.NotificationResult

internal data class Progressed(
    val operation: MmsOperation,
    val notificationResult: NotificationResult?,
) : OperationState
