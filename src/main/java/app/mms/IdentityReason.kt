package app.mms

/** Why an incoming MMS identity is invalid (TransactionIdTooLarge, ContentLocationTooLarge). */
interface IdentityReason
