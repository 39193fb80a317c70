package app.draft

/** What promoting a draft came to: the draft unavailable, an existing operation, a composition failure, … */
interface DraftOutcome
