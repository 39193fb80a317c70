package app.messaging3

/** Why a thread's draft is blocked from editing (BlockedState, DraftBlocked). */
interface BlockReason
