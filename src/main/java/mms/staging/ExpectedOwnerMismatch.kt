/*
 * Rejection reason for an unexpected callback operation; toString labels it OwnerMismatch rather
 * than the class name.
 */
package mms.staging

data class OwnerMismatchRejection(val expected: CallbackOperation, val received: CallbackOperation) :
    OutgoingTerminalCallbackRejectionReason {
    override fun toString(): String =
        "OwnerMismatch(expected=$expected, received=$received)"
}
