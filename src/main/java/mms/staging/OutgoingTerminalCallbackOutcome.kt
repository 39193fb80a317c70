package mms.staging

/** What acknowledging an outgoing terminal callback came to: acknowledged (now or before), failed, or an owner mismatch. */
interface OutgoingTerminalCallbackOutcome
