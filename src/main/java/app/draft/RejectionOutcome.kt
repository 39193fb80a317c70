package app.draft

/** Why a message cannot be sent as the composer shows it: no carrier policy, or the rules it broke. */
internal sealed interface RejectionOutcome
