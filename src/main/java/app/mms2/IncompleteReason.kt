package app.mms2

/** Why an MMS's thread could not be told ([IncompleteResult]). */
interface IncompleteReason
