package app.messaging3

/** Why a composer image lease is retained (DraftReadFailed, …). */
interface RetainReason
