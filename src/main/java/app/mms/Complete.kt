package app.mms

import app.notification.helpers.NotificationResult

data class Complete(val operation: IncomingMmsOperation, val notificationResult: NotificationResult?) : OperationState
