package mms.staging

/** Why a callback registration was rejected. */
sealed interface RejectionReason
