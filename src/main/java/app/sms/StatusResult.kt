package app.sms

/** A delivery report's status read from its PDU: DeliveredStatus, FailedStatus, InvalidStatus or Ignored. */
interface StatusResult
