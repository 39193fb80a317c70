package app.mms2

/** Why an MMS draft operation failed (DraftInvalidInput, DraftConcurrentMutation, …). */
interface DraftError
