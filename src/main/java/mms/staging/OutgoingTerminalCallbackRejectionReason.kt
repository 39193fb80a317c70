package mms.staging

/** Why an outgoing terminal callback was rejected: a conflicting duplicate or an owner mismatch. */
interface OutgoingTerminalCallbackRejectionReason
