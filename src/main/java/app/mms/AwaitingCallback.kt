package app.mms

import mms.staging.MmsTransportCallbackIdentity

data class AwaitingCallback(val operation: IncomingMmsOperation, val identity: MmsTransportCallbackIdentity, val timeoutAtMillis: Long) : OperationState
