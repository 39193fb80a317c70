package app.mms2

/** A draft change staged for publication: [StagedCandidate]. */
internal sealed interface StagedChange
