package mms.staging

/** Why actually sending an MMS failed. */
interface MmsActualSendFailureReason
