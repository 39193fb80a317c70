/*
 * Operation state holding the operation, its callback identity and an absolute timeout in
 * milliseconds.
 */
package app.mms

import mms.staging.MmsTransportCallbackIdentity

internal data class AwaitingCallback(val operation: IncomingMmsOperation, val identity: MmsTransportCallbackIdentity, val timeoutAtMillis: Long) : OperationState
