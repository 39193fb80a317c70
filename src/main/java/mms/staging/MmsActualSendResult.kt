package mms.staging

/** The result of actually sending an MMS. */
sealed interface MmsActualSendResult
