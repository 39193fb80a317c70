package app.mms2

/** Why a group MMS draft write was refused (SendFailure): a draft error, e.g. a RecipientMismatchError. */
typealias ReconciliationFailure = DraftError
